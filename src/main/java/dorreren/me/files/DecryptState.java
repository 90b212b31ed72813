/*
 * Lifecycle of one file decryption, from NOT_STARTED through RUNNING to one final outcome.
 */
package dorreren.me.files;

enum DecryptState
{
  NOT_STARTED, RUNNING, ERROR, NO_FREE_SPACE, DONE, CANCELED
}
