/*
 * Declares the integer codes that the tcpcomm client and server exchange as plain ints over their
 * sockets. Classes that implement this interface can use the names without qualification. Command
 * codes fall into bands: the generic port commands are 0 to 18, and the serial commands are
 * numbered from SP_BASE.
 */
package com.fenlavan.tcpcomm;

/** Protocol constants shared by the tcpcomm client and server:
 *  socket ids, result codes, defaults and the control command codes.
 */
public interface Constants {
    /**
     * The socket ids are 0x10000 (65536) apart, so CONTROL_ID is 0, STREAM_ID is 65536 and
     * EVENT_ID is 131072.
     */
    static final int CONTROL_ID = 0x00000;
    static final int STREAM_ID  = 0x10000;
    static final int EVENT_ID   = 0x20000;
    /**
     * The client reads one of these status codes before any result. OK is followed by the result
     * int, and IO_EXCEPTION or UNSUPPORTED_COMM_OPERATION_EXCEPTION by a UTF message. Any other
     * code, PORT_IN_USE_EXCEPTION included, becomes a RuntimeException.
     */
    static final int OK                               = 0;
    static final int IO_EXCEPTION                     = 1;
    static final int PORT_IN_USE_EXCEPTION            = 2;
    static final int UNSUPPORTED_COMM_OPERATION_EXCEPTION = 3;
    /**
     * Event type whose value is a byte count, passed to the output stream's dataWritten. It must
     * differ from every event type handled by the same switch.
     */
    static final int DATA_WRITTEN = 100;  
        // fake id of SerialPortEvent which informs of written data
    static final int DEFAULT_TCP_PORT = 10101;
    /**
     * Milliseconds the client keep-alive thread sleeps between KEEP_ALIVE calls.
     */
    static final int KEEP_ALIVE_TIME = 5000;
    static final String REMOTE_COMM_PORT_PREFIX = "tcpcomm:";
    /**
     * Booleans travel as ints, and the client tests result == TRUE, so any value other than 1
     * reads as false.
     */
    static final int FALSE = 0;
    static final int TRUE  = 1;
    /**
     * A negative command code, so it cannot collide with the non-negative command codes below.
     */
    static final int KEEP_ALIVE = -1;

    static final int GET_INPUT_STREAM  = 0;
    static final int GET_OUTPUT_STREAM = 1;
    static final int CLOSE                       = 2;

    static final int ENABLE_RECEIVE_THRESHOLD    = 3;
    static final int DISABLE_RECEIVE_THRESHOLD   = 4;
    static final int IS_RECEIVE_THRESHOLD_ENABLED= 5;
    static final int GET_RECEIVE_THRESHOLD       = 6;

    static final int ENABLE_RECEIVE_TIMEOUT      = 7;
    static final int DISABLE_RECEIVE_TIMEOUT     = 8;
    static final int IS_RECEIVE_TIMEOUT_ENABLED  = 9;
    static final int GET_RECEIVE_TIMEOUT         = 10;

    static final int ENABLE_RECEIVE_FRAMING      = 11;
    static final int DISABLE_RECEIVE_FRAMING     = 12;
    static final int IS_RECEIVE_FRAMING_ENABLED  = 13;
    static final int GET_RECEIVE_FRAMING_BYTE    = 14;
 
    static final int SET_INPUT_BUFFER_SIZE       = 15;
    static final int GET_INPUT_BUFFER_SIZE       = 16;
    static final int SET_OUTPUT_BUFFER_SIZE      = 17;
    static final int GET_OUTPUT_BUFFER_SIZE      = 18;

    /** Serial Port Base Number */
    static final int SP_BASE = 100;
    /** Parallel Port Base Number */
    static final int PP_BASE = 200;

	/* TCPComm serial port stuff    *****************************************/

    // line control
    static final int GET_BAUD_RATE            = SP_BASE;
    /**
     * Each serial command is SP_BASE plus an offset, e.g. GET_STOP_BITS = 102. The serial commands
     * run from 100 to 125, below PP_BASE.
     */
    static final int GET_DATA_BITS            = SP_BASE + 1;
    static final int GET_STOP_BITS            = SP_BASE + 2;
    static final int GET_PARITY               = SP_BASE + 3;
    static final int SEND_BREAK               = SP_BASE + 4;

    static final int SET_FLOW_CONTROL_MODE    = SP_BASE + 5;
    static final int GET_FLOW_CONTROL_MODE    = SP_BASE + 6;

    /**
     * The only four-parameter command. The client writes the parameters after cmd from last to
     * first, so parity goes first.
     */
    static final int SET_SERIAL_PORT_PARAMS   = SP_BASE + 7;

    // hardware control
    static final int SET_DTR         = SP_BASE + 8;
    static final int IS_DTR          = SP_BASE + 9;
    static final int SET_RTS         = SP_BASE + 10;
    static final int IS_RTS          = SP_BASE + 11;
    static final int IS_CTS          = SP_BASE + 12;
    static final int IS_DSR          = SP_BASE + 13;
    static final int IS_RI           = SP_BASE + 14;
    static final int IS_CD           = SP_BASE + 15;

    /**
     * Each NOTIFY_ON_* command carries one parameter, TRUE or FALSE.
     */
    static final int NOTIFY_ON_DATA_AVAILABLE   = SP_BASE + 16;
    static final int NOTIFY_ON_OUTPUT_EMPTY     = SP_BASE + 17;
    static final int NOTIFY_ON_CTS              = SP_BASE + 18;
    static final int NOTIFY_ON_DSR              = SP_BASE + 19;
    static final int NOTIFY_ON_RING_INDICATOR   = SP_BASE + 20;
    static final int NOTIFY_ON_CARRIER_DETECT   = SP_BASE + 21;
    static final int NOTIFY_ON_OVERRUN_ERROR    = SP_BASE + 22;
    static final int NOTIFY_ON_PARITY_ERROR     = SP_BASE + 23;
    static final int NOTIFY_ON_FRAMING_ERROR    = SP_BASE + 24;
    static final int NOTIFY_ON_BREAK_INTERRUPT  = SP_BASE + 25;
}
