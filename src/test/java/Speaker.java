// A stand-in for the phone's speaker, for machines with no sound card (CI): one Java Sound mixer
// with one SourceDataLine that takes the synthesizer's sound and drops it, so MicroEmulator's MIDI
// players open and play. Java Sound finds it through META-INF/services; it answers only the calls
// Java Sound makes (a proxy stands for the mixer and the line).
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class Speaker extends MixerProvider implements InvocationHandler {
    private final Mixer.Info info = new Mixer.Info("speaker", "test", "drops sound", "1") {};

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {info};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) stand(Mixer.class);
    }

    private Object stand(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("isLineSupported")) return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
        if (name.equals("getMaxLines")) return AudioSystem.NOT_SPECIFIED;
        if (name.equals("getLine")) return stand(SourceDataLine.class);
        if (name.equals("isOpen") || name.equals("isActive")) return false;
        if (name.equals("getBufferSize")) return 4096;
        if (name.equals("write")) return args[2];
        return null; // open, start, close
    }
}
