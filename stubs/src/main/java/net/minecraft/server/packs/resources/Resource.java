// Stand-in for the host's data-pack resource: a file the server reads.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    /** m_215507_: open. */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }
}
