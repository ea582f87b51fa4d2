package launcher;

/** Журнал лаунчера: одна строка на событие в стандартный поток ошибок. */
final class Log {
    private Log() {}

    /** Сообщение о ходе работы. */
    static void info(String message) {
        System.err.println(message);
    }

    /** Ошибка с причиной в той же строке. */
    static void error(String message, Throwable error) {
        System.err.println(message + ": " + String.valueOf(error.getMessage()).replace('\n', ' '));
    }
}
