/*
 * One validation problem; itemIndex is serialized as "item_index", and a null itemIndex, as in
 * relation checks, is left out of the JSON.
 */
package com.renvanex.gateway.can.service.resource;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ResourceValidationIssue(
        String code,
        String message,
        String field,
        @JsonProperty("item_index") Integer itemIndex
) {
    @JsonProperty("item_index")
    public Integer itemIndex() {
        return itemIndex;
    }
}
