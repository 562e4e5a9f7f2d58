// Stand-in for Paper's API: what a plug-in's plugin.yml says about it.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String version) {
    public String getVersion() {
        return version;
    }
}
