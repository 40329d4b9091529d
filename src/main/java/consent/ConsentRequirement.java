/*
 * Enum with three values: UNKNOWN, NOT_REQUIRED and REQUIRED.
 */
package consent;

public enum ConsentRequirement {

	UNKNOWN,

	NOT_REQUIRED,

	REQUIRED,
}
