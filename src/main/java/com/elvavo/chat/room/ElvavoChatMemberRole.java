/*
 * Roles a room member can hold, each with an integer code; fromCode maps any unknown code to
 * Member.
 */
package com.elvavo.chat.room;

public enum ElvavoChatMemberRole {
	Member(0), 
	Admin(1), 
	Creator(2),	;

	private final int code;

	private ElvavoChatMemberRole(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ElvavoChatMemberRole fromCode(int code) {
		switch (code) {
		case 1:
			return Admin;
		case 2:
			return Creator;
		default:
			return Member;
		}
	}
}
