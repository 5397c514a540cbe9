/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package fenvotor.control.enums;

public class SNAbortReason {
}
