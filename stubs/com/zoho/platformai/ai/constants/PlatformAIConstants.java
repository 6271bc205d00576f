// Stand-in for the PlatformAI SDK's constants, which no registry serves here: only what this library calls.
package com.zoho.platformai.ai.constants;

public class PlatformAIConstants {

    public enum ModelType {
        CHAT("chat");

        private final String modelLabel;

        ModelType(String modelLabel) {
            this.modelLabel = modelLabel;
        }

        public String getModelLabel() {
            return modelLabel;
        }
    }
}
