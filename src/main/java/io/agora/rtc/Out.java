package io.agora.rtc;

/**
 * Holder a native call writes its result into; the call itself returns only a status code.
 */
public class Out<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
