/*
 * Checks the Moshi JSON adapters that the billing SDK's purchase request, product and properties
 * request classes get from a plain Moshi.Builder. Reading then writing must drop unknown keys and
 * reproduce the fixed JSON exactly, optional fields must accept null or absence, and each required
 * field must fail with a JsonDataException that quotes its property name.
 */
package com.jaldanex.faceanimator.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.qonversion.android.sdk.dto.PropertiesRequest;
import com.qonversion.android.sdk.dto.PurchaseRequest;
import com.qonversion.android.sdk.dto.QProduct;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * The billing SDK's JSON adapters, as Moshi picks them for their classes.
 */
@RunWith(RobolectricTestRunner.class)
public class QonversionAdaptersTest {
    /**
     * Keys stand in the order toJson writes them, since the round trip compares whole strings.
     */
    private static final String PURCHASE = "{\"install_date\":7,\"device\":{},\"version\":\"1.0\",\"access_token\":\"t\","
            + "\"q_uid\":\"u\",\"custom_uid\":\"c\",\"receipt\":\"r\",\"debug_mode\":\"0\",\"purchase\":{},\"introductory_offer\":{}}";
    private static final String PRODUCT = "{\"id\":\"p\",\"store_id\":\"s\",\"type\":\"Subscription\",\"duration\":\"Monthly\"}";
    private static final String PROPERTIES = "{\"access_token\":\"t\",\"q_uid\":\"u\",\"properties\":{\"k\":\"v\"}}";

    private final Moshi moshi = new Moshi.Builder().build();
    private final JsonAdapter<PurchaseRequest> purchases = moshi.adapter(PurchaseRequest.class);
    private final JsonAdapter<QProduct> products = moshi.adapter(QProduct.class);
    private final JsonAdapter<PropertiesRequest> properties = moshi.adapter(PropertiesRequest.class);

    /** Unknown names, wherever they stand, are skipped. */
    private static String withUnknown(String json) {
        // Puts an unknown array holding a nested object first and an unknown null last, so
        // {"id":"p",...} becomes {"x":[1,{"y":2}],"id":"p",...,"z":null}.
        return json.replaceFirst("\\{", "{\"x\":[1,{\"y\":2}],").replaceFirst("}$", ",\"z\":null}");
    }

    @Test
    public void roundTripsSkipUnknownNames() throws IOException {
        assertEquals(PURCHASE, purchases.toJson(purchases.fromJson(withUnknown(PURCHASE))));
        assertEquals(PRODUCT, products.toJson(products.fromJson(withUnknown(PRODUCT))));
        assertEquals(PROPERTIES, properties.toJson(properties.fromJson(withUnknown(PROPERTIES))));
    }

    @Test
    public void nullableFieldsTakeNullOrAbsenceAndReceiptDefaults() throws IOException {
        // In one request the receipt key is removed, q_uid is set to null and introductory_offer
        // is dropped.
        PurchaseRequest request = purchases.fromJson(PURCHASE.replace("\"receipt\":\"r\",", "")
                .replace("\"q_uid\":\"u\"", "\"q_uid\":null").replace(",\"introductory_offer\":{}", ""));
        // A missing receipt reads as an empty string rather than null.
        assertEquals("", request.getReceipt());
        assertNull(request.getClientUid());
        assertNull(request.getIntroductoryOffer());
        QProduct product = products.fromJson("{\"id\":\"p\",\"store_id\":null,\"type\":\"InApp\"}");
        // store_id given as null and duration left out are both omitted when the product is
        // written back.
        assertEquals("{\"id\":\"p\",\"type\":\"InApp\"}", products.toJson(product));
        assertNull(properties.fromJson(PROPERTIES.replace("\"u\"", "null")).getClientUid());
    }

    @Test
    public void requiredFieldsRejectNullAndAbsence() {
        // Each case nulls or removes one required key; the message names the Java property, e.g.
        // debugMode for debug_mode and qonversionID for id.
        assertRejects(purchases, PURCHASE.replace("\"1.0\"", "null"), "version");
        assertRejects(purchases, PURCHASE.replace("\"debug_mode\":\"0\",", ""), "debugMode");
        assertRejects(products, PRODUCT.replace("\"Subscription\"", "null"), "type");
        assertRejects(products, PRODUCT.replace("\"id\":\"p\",", ""), "qonversionID");
        assertRejects(properties, PROPERTIES.replace("{\"k\":\"v\"}", "null"), "properties");
        assertRejects(properties, PROPERTIES.replace("\"access_token\":\"t\",", ""), "accessToken");
    }

    private static void assertRejects(JsonAdapter<?> adapter, String json, String property) {
        String message = assertThrows(JsonDataException.class, () -> adapter.fromJson(json)).getMessage();
        // Matching with the quotes keeps a name such as type from matching inside a longer word.
        assertTrue(message, message.contains("'" + property + "'"));
    }
}
