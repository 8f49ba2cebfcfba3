package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the platform's entity event: a business event naming the business keys (ids) concerned. */
public class EntityEvent extends KDBizEvent {

    private static final long serialVersionUID = 1L;

    private List<String> businesskeys = new ArrayList<>();

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}
