package com.lenovo.leos.cloud.sync.common.message;

import static org.junit.Assert.assertEquals;

import com.lenovo.leos.cloud.sync.row.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagebuilderTest {

    /** Contact restore (module 0, operation 2) with 3 added and 1 failed, in the phone's language. */
    private static String contactsAdded() {
        return Messagebuilder.newMessageBuilder(Phone.app()).build("Contact", 0, 2, 3, 0, 0, 1);
    }

    @Test
    public void resultTextsFollowThePhoneLanguage() {
        assertEquals("3 added contacts, 1 failed", contactsAdded());
        RuntimeEnvironment.setQualifiers("ro");
        assertEquals("3 (de) contacte adăugate din acest dispozitiv Contact", contactsAdded());
        RuntimeEnvironment.setQualifiers("sl");
        assertEquals("Stiki dodani v telefon: 3 Contact", contactsAdded());
        RuntimeEnvironment.setQualifiers("ur");
        assertEquals("3 شامل کیے گیےہیں Contact", contactsAdded());
        RuntimeEnvironment.setQualifiers("de");
        assertEquals("3 added, Failed 1 Contact", contactsAdded());
        RuntimeEnvironment.setQualifiers("hu");
        assertEquals("5 hívásselőzmény biztonságba helyezve",
                Messagebuilder.newMessageBuilder(Phone.app()).build("", 2, 1, 5, 0, 0));
    }
}
