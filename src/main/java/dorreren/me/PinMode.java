/*
 * Names three modes: enter PIN, change PIN, change destroy PIN.
 */
package dorreren.me;

enum PinMode{
    ENTER, CHANGE_PIN, CHANGE_DESTROY_PIN
}
