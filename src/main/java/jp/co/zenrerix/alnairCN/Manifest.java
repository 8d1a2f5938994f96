/*
 * Holds one string constant naming the app's C2D_MESSAGE permission.
 */
package jp.co.zenrerix.alnairCN;

 public final class Manifest {
 public static final class permission {
 public static final String C2D_MESSAGE="com.elvario.alnair.permission.C2D_MESSAGE";
 }
}
