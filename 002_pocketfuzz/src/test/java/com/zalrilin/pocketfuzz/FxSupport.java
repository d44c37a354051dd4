package com.zalrilin.pocketfuzz;

import com.zalrilin.pocketfuzz.Models.Model;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helpers: starts the JavaFX toolkit once, runs code on its thread, loads the real FXML views
 * and answers the dialogs that controllers open with showAndWait.
 */
public final class FxSupport {

    /** A loaded view: its root node and the controller FXMLLoader created for it. */
    public record View<C>(Parent root, C controller) {
    }

    private static boolean started;

    private FxSupport() {
    }

    private static synchronized void start() {
        if (!started) {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /** Runs the call on the FX thread and waits for its result. */
    public static <T> T onFx(Callable<T> call) {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    public static void run(Runnable action) {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    /** Starts the action on the FX thread without waiting, for handlers that open a modal dialog. */
    private static void later(Runnable action) {
        start();
        Platform.runLater(action);
    }

    /** Loads an FXML view in a shown window, as the main window hosts it. */
    public static <C> View<C> load(String resource) {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(FxSupport.class.getResource(resource));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return new View<>(root, loader.getController());
        });
    }

    /** Opens a main window through the program's own ViewFactory and returns its root, the newest. */
    public static Parent showMainWindow() {
        run(() -> Model.getInstance().getViewFactory().showMainMenu());
        return onFx(() -> Window.getWindows().stream()
                .map(window -> window.getScene().getRoot())
                .filter(root -> root.lookup("#contentArea") != null)
                .reduce((older, newer) -> newer).orElseThrow());
    }

    /** Fires the main window's menu buttons in turn and names each column header shown cut short. */
    public static List<String> cutColumnHeaders(Parent main, String... screens) {
        return Arrays.stream(screens).flatMap(screen -> {
            fire(main, screen);
            return onFx(() -> {
                main.applyCss();
                main.layout();
                return main.lookupAll(".column-header > .label").stream().map(Label.class::cast)
                        .filter(label -> !label.getText().equals(((Text) label.lookup(".text")).getText()))
                        .map(label -> screen + ": " + label.getText()).toList();
            }).stream();
        }).toList();
    }

    /** Opens a new empty database under the test home, so each test class starts clean. */
    public static void freshDatabase(String name) {
        Path base = Path.of(System.getProperty("user.home"), "db-" + name + "-" + System.nanoTime(), "pocketfuzz");
        run(() -> Model.getInstance().switchDatabase(base));
    }

    /** Waits for a dialog window to open and returns its pane. */
    public static DialogPane awaitDialog() {
        return await(() -> onFx(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene() != null
                        && window.getScene().getRoot() instanceof DialogPane dialogPane) {
                    return dialogPane;
                }
            }
            return null;
        }), "No dialog opened");
    }

    /** Waits for a dialog, presses its button of the given type and returns the dialog's text. */
    public static String answer(ButtonType type) {
        DialogPane pane = awaitDialog();
        String text = onFx(() -> (pane.getHeaderText() == null ? "" : pane.getHeaderText() + "\n")
                + (pane.getContentText() == null ? "" : pane.getContentText()));
        press(pane, type);
        return text;
    }

    public static void press(DialogPane pane, ButtonType type) {
        run(() -> ((Button) pane.lookupButton(type)).fire());
        // Lets the handler that opened the dialog run to its end.
        run(() -> { });
    }

    /**
     * The URIs that the mail/browser stand-in (stubs/uri-recorder.sh, see the README) was handed so
     * far, one a line of its log.
     */
    public static List<String> handedUris() {
        Path log = Path.of(System.getenv().getOrDefault("POCKETFUZZ_URI_LOG", "/tmp/pocketfuzz-uris.log"));
        try {
            return Files.exists(log) ? Files.readAllLines(log) : List.of();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the stand-in has been handed more than {@code known} URIs; returns the new ones. */
    public static List<String> awaitHandedUris(int known) {
        return await(() -> {
            List<String> uris = handedUris();
            return uris.size() > known ? uris.subList(known, uris.size()) : null;
        }, "The URI stand-in got nothing (is stubs/uri-recorder.sh installed, with a session bus?)");
    }

    /** Reads a private field, such as an @FXML control, of a controller. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            Field field = findField(target.getClass(), name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private no-argument handler of a controller on the FX thread and waits. */
    public static void call(Object target, String method) {
        run(() -> invoke(target, method));
    }

    /** Calls a private no-argument handler on the FX thread without waiting (it opens a dialog). */
    public static void callLater(Object target, String method) {
        later(() -> invoke(target, method));
    }

    public static <T extends Node> T lookup(Parent root, String selector) {
        @SuppressWarnings("unchecked")
        T node = (T) onFx(() -> root.lookup(selector));
        return node;
    }

    /** Fires the button under root that shows the given text, on the FX thread, and waits. */
    public static void fire(Parent root, String text) {
        run(() -> root.lookupAll(".button").stream()
                .filter(node -> node instanceof Button button && text.equals(button.getText()))
                .map(Button.class::cast).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + text)).fire());
    }

    private static void invoke(Object target, String method) {
        try {
            Method handler = findMethod(target.getClass(), method);
            handler.setAccessible(true);
            handler.invoke(target, new Object[handler.getParameterCount()]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Polls the probe until it gives a value, for at most 15 seconds. */
    private static <T> T await(Callable<T> probe, String failure) {
        long deadline = System.currentTimeMillis() + 15_000;
        try {
            while (System.currentTimeMillis() < deadline) {
                T found = probe.call();
                if (found != null) return found;
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(failure);
    }
}
