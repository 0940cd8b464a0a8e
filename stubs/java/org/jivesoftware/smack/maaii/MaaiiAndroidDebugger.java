// Stand-in for the Maaii Smack fork's org.jivesoftware.smack.maaii.MaaiiAndroidDebugger (not served by any
// registry): Smack's ConsoleDebugger, plus the slim map it is handed (kept for the caller, not applied).
package org.jivesoftware.smack.maaii;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.ConsoleDebugger;

public class MaaiiAndroidDebugger extends ConsoleDebugger {

    private MaaiiSlimXMPPMap slimMap;

    public MaaiiAndroidDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
    }

    public void setSlimMap(MaaiiSlimXMPPMap slimMap) {
        this.slimMap = slimMap;
    }

    public MaaiiSlimXMPPMap getSlimMap() {
        return slimMap;
    }
}
