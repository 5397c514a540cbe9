/*
 * Lists the UAF operation kinds; createIntent accepts only Registration, Authentication and
 * Deregistration.
 */
package com.qualevik.fido.client.sdk.uaf.intent;

public enum OperationType {
	Registration, Authentication, Deregistration, Discover, CheckPolicy
}
