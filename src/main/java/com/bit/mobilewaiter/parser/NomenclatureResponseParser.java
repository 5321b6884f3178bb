/*
 * Loads nomenclature entries and their image references from a server response into the model. A
 * nomenclature start tag adds the entry and calls prepareNomImageToUpdate with its id. Each image
 * tag that follows is linked to that entry through the stored id. The nomenclature end tag calls
 * finishNomImageUpdate with the same id and sets dataChanged, so the prepare and finish calls
 * enclose the image tags of one entry.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.data.NomenclatureData;
import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class NomenclatureResponseParser extends ResponseParser {
    /**
     * The current entry's id is kept in two forms: the number is used by add_nom_image, and the
     * raw string by the prepare and finish calls.
     */
    private long nom_id;
    private String s_id_nom;

    public NomenclatureResponseParser(Model model) {
        super(model);
    }
    @Override
    protected void beforeParseLoadResponse() {
    }

    @Override
    protected void afterParseLoadResponse() {
        super.afterParseLoadResponse();
    }

    @Override
    protected void processData(int eventType, String tagName, XmlPullParser xpp) {
        if (eventType == XmlPullParser.START_TAG && tagName.equals("nomenclature")) {
            // make data from attrs and send to model
            s_id_nom = xpp.getAttributeValue(null,"id");
            nom_id = BitUtils.Str2Long(s_id_nom);
            String name = xpp.getAttributeValue(null,"name");
            String version = xpp.getAttributeValue(null,"version");
            String unit = xpp.getAttributeValue(null,"unit");
            String weight_item = xpp.getAttributeValue(null,"weight_indication");
            String stop_list = xpp.getAttributeValue(null,"stop_list");

            // weight_indication and stop_list get false as their fallback. The fifth argument is
            // always 0.0f.
            model.addNom(new NomenclatureData(nom_id, BitUtils.Str2Long(version), name, unit, 0.0f,
                    BitUtils.Str2Boolean(weight_item, false),
                    BitUtils.Str2Boolean(stop_list,false)));
            model.prepareNomImageToUpdate(s_id_nom);
        }

        if (eventType == XmlPullParser.START_TAG && tagName.equals("image")) {
            int imagePos = BitUtils.Str2Integer(xpp.getAttributeValue(null,"pos"));
            long idMainImage = BitUtils.Str2Long(xpp.getAttributeValue(null,"id_main_image"), Long.valueOf(-1));
            String mainImageHash = xpp.getAttributeValue(null,"main_hash");
            long idThumbImage = BitUtils.Str2Long(xpp.getAttributeValue(null,"id_preview_image"), Long.valueOf(-1));
            String thumbImageHash = xpp.getAttributeValue(null,"preview_hash");
            // Images whose main id is missing or unreadable get the -1 fallback and are not
            // recorded. A recorded image can still have -1 as its preview id.
            if (idMainImage>=0l) {
                model.add_nom_image(nom_id, imagePos, idMainImage, mainImageHash, idThumbImage, thumbImageHash);
            }
        }
        if (eventType == XmlPullParser.END_TAG && tagName.equals("nomenclature")) {
            model.finishNomImageUpdate(s_id_nom);
            dataChanged = true;
        }
    }
}
