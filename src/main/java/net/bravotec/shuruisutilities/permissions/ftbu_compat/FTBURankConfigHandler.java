/*
 * Single-constant enum with no fields or methods, so INSTANCE carries no state.
 */
package net.bravotec.shuruisutilities.permissions.ftbu_compat;

public enum FTBURankConfigHandler {
	INSTANCE
}
