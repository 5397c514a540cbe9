package fenvotor.control.models;

/**
 * Types of available Cheque scan flows.
 */
public enum SNChequeSessionType {

    /**
     * This flow will invoke the front and back sides of the cheque with a
     * manual entry activity in case recognition was not completed.
     */
    FRONT_AND_BACK,

    /**
     * This flow will invoke the front and back sides of the cheque but won't
     * call manual entry activity in case recognition was not completed.
     */
    FRONT_AND_BACK_WITHOUT_MANUAL_ENTRY,

    /**
     * This flow will invoke the front side of the cheque.
     */
    FRONT,

    /**
     * This flow will invoke the back side of the cheque.
     */
    BACK
}
