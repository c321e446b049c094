/*
 * Holds the C2D_MESSAGE permission name as a package-scoped string constant.
 */
package com.bribelio.t290;

public final class Manifest {
	public static final class permission {

		public static final String C2D_MESSAGE = "com.bribelio.t290.permission.C2D_MESSAGE";
	}
}
