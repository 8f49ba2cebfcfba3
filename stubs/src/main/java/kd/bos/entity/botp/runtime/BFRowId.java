package kd.bos.entity.botp.runtime;

import java.util.Objects;

/** Stand-in of the platform's linked row id: entity, bill id and entry row id. */
public class BFRowId {

    private final String entity;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entity, Long billId, Long entryId) {
        this.entity = entity;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getEntity() {
        return entity;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BFRowId && Objects.equals(entity, ((BFRowId) other).entity)
                && Objects.equals(billId, ((BFRowId) other).billId) && Objects.equals(entryId, ((BFRowId) other).entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entity, billId, entryId);
    }
}
