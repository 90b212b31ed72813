/*
 * Empty abstract class that declares no members or behaviour.
 */
package dorreren.me.fcm;

public abstract class MyFirebaseMessagingServiceApiModelHelper0
{
}
