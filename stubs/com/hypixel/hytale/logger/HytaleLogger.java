/* Stand-in for the game server API (not part of the plug-in): the fluent logger, on java.util.logging. */
package com.hypixel.hytale.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class HytaleLogger {
    private final Logger logger;

    private HytaleLogger(Logger logger) { this.logger = logger; }

    public static HytaleLogger get(String name) { return new HytaleLogger(Logger.getLogger(name)); }

    public Api at(Level level) { return new Api(level); }

    public final class Api {
        private final Level level;
        private Throwable cause;

        private Api(Level level) { this.level = level; }

        public Api withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public void log(String message) { logger.log(level, message, cause); }
    }
}
