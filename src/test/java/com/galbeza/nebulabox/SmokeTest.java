package com.galbeza.nebulabox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void startsJingleiCould() {
        assertNotNull(Robolectric.buildActivity(JingleiCouldActivity.class).setup().get());
    }
}
