/*
 * Declares an empty entry point and an empty method; nothing runs.
 */
package com.talvalix.monitor;

public class WindowsMonitor {

	public static void main(String[] args) {
	}

	public void windows(){
	}

}
