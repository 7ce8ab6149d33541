package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in of the platform's log factory: writes through java.util.logging, {} placeholders filled. */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private void log(Level level, String message, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable thrown = null;
                StringBuilder text = new StringBuilder();
                int arg = 0;
                int from = 0;
                for (int at = message.indexOf("{}"); at >= 0 && args != null && arg < args.length; at = message.indexOf("{}", from)) {
                    text.append(message, from, at).append(args[arg++]);
                    from = at + 2;
                }
                text.append(message.substring(from));
                if (args != null && args.length > arg && args[args.length - 1] instanceof Throwable) {
                    thrown = (Throwable) args[args.length - 1];
                }
                logger.log(level, text.toString(), thrown);
            }

            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
            }
        };
    }
}
