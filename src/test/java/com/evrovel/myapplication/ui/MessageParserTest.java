/*
 * Checks that MessageParser.parse turns a video tag and :12: into bracketed labels, both br forms
 * into newlines, and null into an empty string.
 */
package com.evrovel.myapplication.ui;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MessageParserTest {

    @Test
    public void replacesVideoTagsSmilesAndLineBreaks() {
        assertEquals("[Видео] и [Смайл]\nконец\n", MessageParser.parse(null, "<video=\"a.mp4\"> и :12:<br>конец<br />"));
        assertEquals("", MessageParser.parse(null, null));
    }
}
