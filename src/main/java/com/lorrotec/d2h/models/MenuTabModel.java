/*
 * One menu tab from a reply: its id, its name and a fix flag, all held as text.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuTabModel {

    public String menu_id;
    public String menu_name;
    public String menu_fix_flag;
}
