/*
 * Lists key generation stages: not started, RSA, EdDSA, completed, error.
 */
package dorreren.me;

enum KeyGenState {
	NOT_STARTED,RSA,EDDSA,COMPLETED,ERROR;
}
