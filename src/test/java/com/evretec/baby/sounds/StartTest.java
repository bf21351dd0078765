package com.evretec.baby.sounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOnTheListOfSounds() {
        Host host = new Host();
        Audio367379 activity = host.launch().get();
        String screen = Host.screenText(activity);
        System.out.println(screen);
        assertEquals("Baby Sounds\nWhite noise\nPink noise\nBrown noise\nTone (440 Hz)", screen);
    }
}
