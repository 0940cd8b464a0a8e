package com.elvavo.channel.packet.filetransfer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileSharingResponseTest {

    @Test
    public void writtenAllocationReadsBack() throws Exception {
        FileSharingResponse written = new FileSharingResponse();
        written.setServerType("mfs");
        written.setUrl("http://files.test/up");
        written.setToken("t1");

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(written.getChildElementXML()));
        parser.next();
        FileSharingResponse read = new FileSharingResponse(parser);

        assertEquals(FileServerType.mfs, read.getServerType());
        assertEquals("http://files.test/up", read.getUrl());
        assertEquals("t1", read.getToken());
    }
}
