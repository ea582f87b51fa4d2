package launcher;

/** Получатель хода подготовки: текущий этап и скачанные байты. */
public interface Progress {
    /** Текущий этап. */
    void status(String status);

    /** Скачано {@code done} байт из {@code total}; 0 — общий размер неизвестен. */
    void progress(long done, long total);
}
