// Stand-in for aSmack's de.measite.smack.AndroidDebugger (not served by any registry): Smack's own
// ConsoleDebugger does the same job (prints the traffic), with the (XMPPConnection, Writer, Reader) constructor.
package de.measite.smack;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.ConsoleDebugger;

public class AndroidDebugger extends ConsoleDebugger {

    public AndroidDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
    }
}
