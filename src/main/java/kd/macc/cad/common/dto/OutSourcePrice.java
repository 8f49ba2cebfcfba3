/*
 * A value object for one outsourcing price row, set once through the constructor. All nine fields
 * take part in equals and hashCode, so identical rows read twice collapse into one entry of a hash
 * set, while rows that differ in any field, even only the keycol id, stay apart.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * One outsourcing price of a material (cad_outsourceprice): kind 1 is the row's own element and
 * price, kind 2 an extra element of its entries. Prices with the same values are equal.
 */
public class OutSourcePrice {

    private long material;
    /**
     * Only 1 and 2 carry a meaning; the constructor takes any int and checks nothing.
     */
    private int kind;
    private Long element;
    private Long subElement;
    /**
     * Compared with BigDecimal.equals, so the same amount at a different scale gives a different
     * price object.
     */
    private BigDecimal price;
    /**
     * The price's validity window; the class stores both dates as given and never compares them
     * with each other.
     */
    private Date effectDate;
    private Date expDate;
    private String keycol;
    private Long keycolid;

    public OutSourcePrice(long material, int kind, Long element, Long subElement, BigDecimal price, Date effectDate,
                          Date expDate, String keycol, Long keycolid) {
        this.material = material;
        this.kind = kind;
        this.element = element;
        this.subElement = subElement;
        this.price = price;
        this.effectDate = effectDate;
        this.expDate = expDate;
        this.keycol = keycol;
        this.keycolid = keycolid;
    }

    public long getMaterial() {
        return material;
    }

    public int getKind() {
        return kind;
    }

    public Long getElement() {
        return element;
    }

    public Long getSubElement() {
        return subElement;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public Date getExpDate() {
        return expDate;
    }

    public String getKeycol() {
        return keycol;
    }

    public Long getKeycolid() {
        return keycolid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OutSourcePrice)) {
            return false;
        }
        OutSourcePrice that = (OutSourcePrice) o;
        return material == that.material && kind == that.kind && Objects.equals(element, that.element)
                && Objects.equals(subElement, that.subElement) && Objects.equals(price, that.price)
                && Objects.equals(effectDate, that.effectDate) && Objects.equals(expDate, that.expDate)
                && Objects.equals(keycol, that.keycol) && Objects.equals(keycolid, that.keycolid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, kind, element, subElement, price, effectDate, expDate, keycol, keycolid);
    }
}
