/*
 * A Jackson target for one asset; it adds nothing to VodModel and skips unknown JSON fields.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetModel extends VodModel {
}
