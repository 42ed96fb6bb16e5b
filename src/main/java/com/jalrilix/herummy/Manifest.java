/*
 * Holds one permission-name constant scoped to this app's package.
 */
package com.jalrilix.herummy;

public final class Manifest {
	public static final class permission {
	    public static final String C2D_MESSAGE = "com.jalrilix.herummy.permission.C2D_MESSAGE";
	}
}
