/*
 * Jackson target for one video-on-demand item with its metadata, bit-frame entries and pack codes.
 * getDuration hands hours and min to AppUtils.getDuration, and getPacks joins the pack list.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lorrotec.d2h.utils.AppUtils;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VodModel {

    public String code;
    public String hours;
    public String min;
    public String sec;
    public String _id;
    public String url;
    public String name;
    public String synopsis;
    public String content_id;
    public String content_availability;
    public String international_rights;
    public String download_rights;
    public String image;
    public String image_public_id;
    public String content_type;
    public String rating;
    public String is_adult;

    public List<BitFrameModel> bit_frame;
    public List<String> pack;

    public String getDuration(){

        return AppUtils.getDuration(hours,min);
    }

    /**
     * Joins the packs with commas and no trailing separator, so ["p1","p2","p3"] gives "p1,p2,p3";
     * a null or empty list gives "".
     */
    public String getPacks(){

        String packString="";

        if(pack!=null){

            for (int i=0; i<pack.size() ; i++) {

                // True for every element except the last, which is appended without a comma.
                if((pack.size()-1)>i){

                    packString=packString+pack.get(i)+",";

                }
                else{

                    packString=packString+pack.get(i);

                }


            }

        }

       return packString;

    }


}
