package kd.macc.cad.common.dto;

/**
 * The sub-elements of materials an accounting org's element configuration yields over a date
 * span, as ElementHelper gathers them for SubElementAndMatService; ElementHelper gives it its
 * members.
 */
public class SubElementAndMatReturnDataParam {
}
