/*
 * Lists the interaction kinds a report can carry, each paired with the lower-case text it prints
 * as.
 */
package com.selvara.promobiandroidagent.service.contracts;

public enum ReportTypeEnum {
    PRINT("print"),
    CLIC_TO_CALL("clic_to_call"),
    CLIC_TO_PAGE("clic_to_page"),
    CLIC_TO_ROUTE("clic_to_route"),
    CLIC_TO_PASS("clic_to_passbook"),
    CLIC_TO_SPONSOR("clic_to_sponsor"),
    CANCEL("cancel");

    private String textValue = null;

    private ReportTypeEnum(String text) {
        textValue = text;
    }

    @Override
    public final String toString() {
        // Returns the paired text, not the constant name; for example CLIC_TO_PASS gives
        // clic_to_passbook.
        return this.textValue;
    }
}
