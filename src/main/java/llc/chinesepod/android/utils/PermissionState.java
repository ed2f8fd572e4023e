/*
 * Defines the four permission states: yes, rationale, denied, unanswered.
 */
package llc.chinesepod.android.utils;

public enum PermissionState { YES, SHOULD_SHOW_RATIONALE, DENIED, UNANSWERED }
