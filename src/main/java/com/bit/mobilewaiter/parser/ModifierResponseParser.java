/*
 * Builds ModifierData objects from a server response and adds each completed one to the model. A
 * mod_item start tag creates a new current modifier. The info_item, nom_link and nom_item start
 * tags that follow are attached to that current modifier. The mod_item end tag passes it to the
 * model and sets dataChanged. Because child tags always write to the modifier built last, they
 * must appear inside their own mod_item.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.data.ModifierData;
import com.bit.mobilewaiter.data.ModifierInfoData;
import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class ModifierResponseParser extends ResponseParser {
    /**
     * The modifier being built. It is kept between processData calls so that child tags can add to
     * it between the mod_item start and end tags.
     */
    private ModifierData parseData;

    public ModifierResponseParser(Model model) {
        super(model);
    }

    @Override
    protected void beforeParseLoadResponse() {
        // Creates a modifier before parsing starts, so parseData is not null before the first
        // mod_item tag.
        parseData = new ModifierData();
    }

    @Override
    protected void afterParseLoadResponse() {
        super.afterParseLoadResponse();
    }

    @Override
    protected void processData(int eventType, String tagName, XmlPullParser xpp) {
        if (eventType == XmlPullParser.START_TAG && tagName.equals("mod_item")) {
            // make data from attrs and send to model
            String id = xpp.getAttributeValue(null,"id");
            String version = xpp.getAttributeValue(null,"version");
            String name = xpp.getAttributeValue(null,"name");

            // Each flag gets false as its Str2Boolean fallback when the attribute is missing or
            // cannot be read.
            parseData = new ModifierData(BitUtils.Str2Long(id), BitUtils.Str2Long(version), name,
                    BitUtils.Str2Boolean(xpp.getAttributeValue(null, "global"),false),
                    BitUtils.Str2Boolean(xpp.getAttributeValue(null, "bound"),false),
                    BitUtils.Str2Boolean(xpp.getAttributeValue(null, "multipal"),false),
                    BitUtils.Str2Boolean(xpp.getAttributeValue(null, "information"),false));
        }
        if (eventType == XmlPullParser.START_TAG && tagName.equals("info_item")) {
            // make data from attrs and send to model

            String info_item_id = xpp.getAttributeValue(null,"id");
            String info_item_name = xpp.getAttributeValue(null,"name");
            if (info_item_id!=null && info_item_id.length()>0 && info_item_name!=null && info_item_name.length()>0) {
                // Info entries with an empty or missing id or name are skipped. An entry gets 0 as
                // its second argument and the current modifier's id as its last. parseLong throws
                // if the id is not numeric.
                parseData.getInfoData().add(new ModifierInfoData(Long.parseLong(info_item_id), 0l, info_item_name, parseData.getId()));   // add to last parsed modifier
            }
        }
        if (eventType == XmlPullParser.START_TAG && tagName.equals("nom_link")) {
            // make data from attrs and send to model
            String nom_link_id = xpp.getAttributeValue(null,"id");
            if (nom_link_id!=null && nom_link_id.length()>0) {
                // Link ids and item ids are stored as trimmed strings, not parsed into numbers.
                parseData.getNomenclatureLinks().add(nom_link_id.trim());
            }
        }
        if (eventType == XmlPullParser.START_TAG && tagName.equals("nom_item")) {
            // make data from attrs and send to model
            String nom_item_id = xpp.getAttributeValue(null,"id");
            if (nom_item_id!=null && nom_item_id.length()>0) {
                parseData.getNomenclatureItems().add(nom_item_id.trim());
            }
        }
        if (eventType == XmlPullParser.END_TAG && tagName.equals("mod_item")) {
            // The model receives this object itself. The next mod_item assigns a new object to the
            // field instead of reusing this one.
            model.addModifier(parseData);
            dataChanged = true;
        }
    }
}
