package com.tordanex.kal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    @Test
    public void createsTheKeyboardThroughOnCreateAndOnCreateInputView() {
        KalHost host = new KalHost();
        host.openText();
        assertNotNull(host.view);
        assertEquals(R.xml.kbd_fidel_qwerty, host.keyboard().getResourceID());
        host.tap("ቀ");
        assertEquals("ቀ", host.text());
    }
}
