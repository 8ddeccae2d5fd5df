// Stand-in for the OTA SDK's dependency registry (com.realsil.sdk.core.dependency.DependencyManager),
// written from its caller DependenceFragment: a singleton holding the libraries this part is built
// on (group, artifact, version), keyed by "group:artifact". The entries are the support libraries
// its screens are built on in this build.
package com.realsil.sdk.core.dependency;

import java.util.LinkedHashMap;
import java.util.Map;

public class DependencyManager {
    private static DependencyManager instance;

    private final Map<String, DependencyInfo> dependencies = new LinkedHashMap<>();

    public static class DependencyInfo {
        public String groupId;
        public String artifactId;
        public String version;

        public DependencyInfo(String groupId, String artifactId, String version) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
        }
    }

    private DependencyManager() {
        add("com.android.support", "appcompat-v7", "28.0.0");
        add("com.android.support", "recyclerview-v7", "28.0.0");
        add("com.android.support", "support-fragment", "28.0.0");
    }

    private void add(String groupId, String artifactId, String version) {
        dependencies.put(groupId + ":" + artifactId, new DependencyInfo(groupId, artifactId, version));
    }

    public static synchronized DependencyManager getInstance() {
        if (instance == null) {
            instance = new DependencyManager();
        }
        return instance;
    }

    public Map<String, DependencyInfo> getDependencies() {
        return dependencies;
    }
}
