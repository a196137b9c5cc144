// Stand-in for com.aspsine:multithreaddownload's DownloadRequest (not served): what to fetch and where to
// keep it (folder/name).
package com.aspsine.multithreaddownload;

import java.io.File;

/**
 * Holds the URL to fetch and its target file, folder plus name, set through Builder.
 */
public class DownloadRequest {
    final String uri;
    final File folder;
    final String name;

    private DownloadRequest(Builder builder) {
        uri = builder.uri;
        folder = builder.folder;
        name = builder.name;
    }

    File file() {
        return new File(folder, name);
    }

    public static class Builder {
        private String uri;
        private File folder;
        private String name;

        public Builder setName(CharSequence name) {
            this.name = name.toString();
            return this;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setFolder(File folder) {
            this.folder = folder;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
