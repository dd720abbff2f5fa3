package org.mewx.wenku8_flutter;

/** The launcher's activity (the aliases LauncherOriginal and LauncherMonet point at it): the reader itself. */
public class MainActivity extends ReaderActivity {
}
