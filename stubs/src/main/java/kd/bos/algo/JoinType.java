package kd.bos.algo;

/** Stand-in of the platform's join kinds. */
public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
