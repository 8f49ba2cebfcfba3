/*
 * Holds a keycol text and the id of its cad_keycol record, as CalcKeyHelper.getCalcKey returns
 * them; id 0 means the keycol is not registered.
 */
package kd.macc.cad.common.dto;

/**
 * A calculation key column: the joined dimension values of a material (keycol) and the id of its
 * cad_keycol record.
 */
public class Keycol {

    private Long id;
    private String keycol;

    public Keycol(Long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    public Long getId() {
        return id;
    }

    public String getKeycol() {
        return keycol;
    }
}
