/*
 * Sets the macOS Cocoa appearance (Aqua or DarkAqua) on the shared application and its windows,
 * and sets the Dock icon, by calling the Objective-C runtime from the JVM through JNA. A static
 * initializer runs once: it loads AppKit and libobjc and looks up objc_msgSend. Every native call
 * then follows the same pattern: resolve a class with objc_getClass, resolve a selector with
 * sel_registerName, and invoke objc_msgSend with the receiver, the selector and the arguments.
 * setApplicationAppearance and applyDockIcon return at once unless on a Mac with a working bridge,
 * and they catch any Throwable and log it instead of throwing.
 */
package com.valbetia.dbtools.datasyphon.ui.util;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacThemeHelper {

    private static final Logger logger = LoggerFactory.getLogger(MacThemeHelper.class);
    /**
     * Detection is a case-insensitive substring check for "mac" in the os.name property.
     */
    private static final boolean IS_MAC = System.getProperty("os.name", "").toLowerCase().contains("mac");

    /**
     * These three fields are written only by the static initializer.
     */
    private static ObjCLibrary objcLib;
    private static Function objc_msgSend;
    /**
     * Becomes true only after both the library and objc_msgSend were obtained without throwing, so
     * callers can test this flag alone.
     */
    private static boolean initialized = false;

    /**
     * Native interface to libobjc runtime library.
     */
    public interface ObjCLibrary extends Library {
        /**
         * Returns the class object pointer for a class name, or nil (a null Pointer) if the
         * runtime has no such class.
         */
        Pointer objc_getClass(String name);
        /**
         * Looking up the same selector name again returns the same selector pointer.
         */
        Pointer sel_registerName(String name);
    }

    static {
        // Off macOS the block is skipped, so the fields stay null and initialized stays false.
        if (IS_MAC) {
            try {
                // Ensure AppKit is loaded for AppKit classes and methods
                NativeLibrary.getInstance("AppKit");
                // AppKit is loaded before this line so that its classes, such as NSApplication,
                // NSAppearance, NSColor and NSImage, are registered with the runtime before
                // objc_getClass looks them up. The jna.encoding option passes String arguments as
                // UTF-8 C strings.
                objcLib = Native.load("objc", ObjCLibrary.class, 
                        Collections.singletonMap("jna.encoding", "UTF8"));
                
                // Get the original C function 'objc_msgSend' from the runtime library handler.
                // This allows us to send Objective-C messages from the JVM directly.
                NativeLibrary nativeLib = ((Library.Handler) Proxy.getInvocationHandler(objcLib)).getNativeLibrary();
                // Fetched as a raw Function rather than declared in ObjCLibrary because its return
                // type and arguments differ per message; each call site chooses the return class
                // when it invokes it.
                objc_msgSend = nativeLib.getFunction("objc_msgSend");
                
                initialized = true;
            } catch (Throwable t) {
                // Catching Throwable keeps link errors from failing class initialization; the
                // class still loads, with initialized left false.
                logger.warn("Failed to initialize macOS Objective-C runtime bridge: {}", t.getMessage());
            }
        }
    }

    public static boolean isMac() {
        return IS_MAC;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Retrieves the Objective-C NSAppearance object representing the requested theme appearance.
     */
    private static Pointer getAppearance(boolean darkMode) {
        String appearanceName = darkMode ? "NSAppearanceNameDarkAqua" : "NSAppearanceNameAqua";
        
        // NSString* targetStr = [NSString stringWithUTF8String:appearanceName]
        Pointer nsStringClass = objcLib.objc_getClass("NSString");
        Pointer stringWithUTF8StringSel = objcLib.sel_registerName("stringWithUTF8String:");
        // JNA passes the Java String as a C string for the const char* argument, which yields an
        // NSString pointer.
        Pointer appearanceNameStr = (Pointer) objc_msgSend.invoke(
            Pointer.class, new Object[]{nsStringClass, stringWithUTF8StringSel, appearanceName});
        
        // NSAppearance* appearance = [NSAppearance appearanceNamed:targetStr]
        Pointer nsAppearanceClass = objcLib.objc_getClass("NSAppearance");
        Pointer appearanceNamedSel = objcLib.sel_registerName("appearanceNamed:");
        // May be null if the runtime does not recognise the appearance name.
        return (Pointer) objc_msgSend.invoke(
            Pointer.class, new Object[]{nsAppearanceClass, appearanceNamedSel, appearanceNameStr});
    }

    /**
     * Directly calls NSApplication.sharedApplication.setAppearance to configure the standard macOS title bar
     * scheme, and applies the appearance to the application's windows.
     *
     * @param darkMode true to configure DarkAqua, false to configure Aqua
     */
    public static void setApplicationAppearance(boolean darkMode) {
        if (!IS_MAC || !initialized) {
            return;
        }
        try {
            // 1. Get NSApplication class and retrieve sharedApplication
            Pointer nsAppClass = objcLib.objc_getClass("NSApplication");
            Pointer sharedAppSel = objcLib.sel_registerName("sharedApplication");
            // In Cocoa, sharedApplication creates the NSApplication instance if none exists yet; a
            // null result ends the method without logging.
            Pointer sharedApp = (Pointer) objc_msgSend.invoke(Pointer.class, new Object[]{nsAppClass, sharedAppSel});
            if (sharedApp == null) return;

            Pointer appearance = getAppearance(darkMode);

            // 2. Set application-level appearance
            Pointer setAppearanceSel = objcLib.sel_registerName("setAppearance:");
            // The application-wide appearance is set first, and the loop below also sets it on
            // each window explicitly.
            objc_msgSend.invokeVoid(new Object[]{sharedApp, setAppearanceSel, appearance});

            // 3. Get theme-compatible window background color
            Pointer nsColorClass = objcLib.objc_getClass("NSColor");
            Pointer bgColSel = objcLib.sel_registerName("windowBackgroundColor");
            // Fetched once and reused for every window; if it is null, the background step is
            // skipped.
            Pointer windowBgColor = (Pointer) objc_msgSend.invoke(Pointer.class, new Object[]{nsColorClass, bgColSel});
            Pointer setBackgroundColorSel = objcLib.sel_registerName("setBackgroundColor:");
            // The selectors are resolved once, outside the per-window loop.
            Pointer setTitlebarAppearsTransparentSel = objcLib.sel_registerName("setTitlebarAppearsTransparent:");
            
            // 4. Force redraw of all active windows
            Pointer invalidateShadowSel = objcLib.sel_registerName("invalidateShadow");
            
            // Gather windows to update: mainWindow, keyWindow, and all active windows
            java.util.Set<Pointer> targetWindows = new java.util.HashSet<>();

            // mainWindow
            Pointer mainWindowSel = objcLib.sel_registerName("mainWindow");
            Pointer mainWindow = (Pointer) objc_msgSend.invoke(Pointer.class, new Object[]{sharedApp, mainWindowSel});
            if (mainWindow != null) {
                // The windows are collected in a HashSet, and JNA Pointer equality compares native
                // addresses. A window that is main, key and also in the windows list is therefore
                // updated only once.
                targetWindows.add(mainWindow);
            }

            // keyWindow
            Pointer keyWindowSel = objcLib.sel_registerName("keyWindow");
            Pointer keyWindow = (Pointer) objc_msgSend.invoke(Pointer.class, new Object[]{sharedApp, keyWindowSel});
            if (keyWindow != null) {
                targetWindows.add(keyWindow);
            }

            // windows list
            Pointer windowsSel = objcLib.sel_registerName("windows");
            Pointer windowsArray = (Pointer) objc_msgSend.invoke(Pointer.class, new Object[]{sharedApp, windowsSel});
            if (windowsArray != null) {
                Pointer countSel = objcLib.sel_registerName("count");
                // The NSUInteger result is read as a 64-bit Long. A null result counts as 0, so
                // the loop does not run.
                Number countNum = (Number) objc_msgSend.invoke(Long.class, new Object[]{windowsArray, countSel});
                long count = countNum != null ? countNum.longValue() : 0;
                Pointer objectAtIndexSel = objcLib.sel_registerName("objectAtIndex:");
                for (long i = 0; i < count; i++) {
                    // The index is passed as a long to match the NSUInteger parameter of
                    // objectAtIndex:, and it stays in the range 0 to count-1.
                    Pointer window = (Pointer) objc_msgSend.invoke(Pointer.class, new Object[]{windowsArray, objectAtIndexSel, i});
                    if (window != null) {
                        targetWindows.add(window);
                    }
                }
            }

            // Apply appearance and background color to all target windows
            for (Pointer win : targetWindows) {
                // Set window-specific appearance
                objc_msgSend.invokeVoid(new Object[]{win, setAppearanceSel, appearance});

                // Set compatible background color
                if (windowBgColor != null) {
                    // The same shared color object is given to every window in the set.
                    objc_msgSend.invokeVoid(new Object[]{win, setBackgroundColorSel, windowBgColor});
                }
                // Keep the title bar opaque
                objc_msgSend.invokeVoid(new Object[]{win, setTitlebarAppearsTransparentSel, false});

                // Trigger visual update of shadows
                objc_msgSend.invokeVoid(new Object[]{win, invalidateShadowSel});
            }

            // The reported count is the number of distinct windows that were updated.
            logger.info("Successfully applied macOS appearance: {} (target windows: {})", darkMode ? "DarkAqua" : "Aqua", targetWindows.size());
        } catch (Throwable t) {
            // A failure part-way through leaves any messages already sent in effect; only the
            // exception message is logged.
            logger.warn("Failed to set macOS application appearance: {}", t.getMessage());
        }
    }

    /**
     * Delegates entirely to setApplicationAppearance, so the change covers the whole application
     * and its windows, not just the given stage.
     */
    public static void applyThemeAppearance(javafx.stage.Stage stage, boolean darkModeEnabled) {
        setApplicationAppearance(darkModeEnabled);
    }

    /**
     * Directly sets the macOS dock icon for the application process.
     */
    public static void applyDockIcon() {
        if (!IS_MAC || !initialized) {
            return;
        }
        try {
            java.io.File iconFile = null;
            
            // 1. Check if we are running within a macOS application bundle's Resources directory
            try {
                // The location of the code source, the jar or classes directory that holds this
                // class.
                String classPath = MacThemeHelper.class.getProtectionDomain().getCodeSource().getLocation().getPath();
                java.io.File jarFile = new java.io.File(classPath);
                if (jarFile.exists()) {
                    java.io.File resourcesDir = jarFile.getParentFile();
                    // Counts as a bundle only when the jar's parent directory is named Resources
                    // and contains app-icon.png; any error here falls through to the classpath
                    // copy.
                    if (resourcesDir != null && "Resources".equals(resourcesDir.getName())) {
                        java.io.File bundleIcon = new java.io.File(resourcesDir, "app-icon.png");
                        if (bundleIcon.exists()) {
                            iconFile = bundleIcon;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // 2. If not running in bundle or icon missing from bundle, extract standard icon from classpath to a temporary file
            if (iconFile == null || !iconFile.exists()) {
                // The fallback reads app-icon.png from the classpath root; if it is absent,
                // iconFile stays null and nothing is applied.
                java.io.InputStream stream = MacThemeHelper.class.getResourceAsStream("/app-icon.png");
                if (stream != null) {
                    // The temp file has a fixed name, so each run overwrites the same file rather
                    // than creating new ones.
                    java.io.File tmp = new java.io.File(System.getProperty("java.io.tmpdir"), "datasyphon-dock-icon.png");
                    // Try-with-resources closes both streams. FileOutputStream truncates any
                    // earlier copy before transferTo writes the new one.
                    try (stream; java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                        stream.transferTo(out);
                    }
                    // This is reached only after the copy finished; an IOException goes to the
                    // outer catch instead.
                    iconFile = tmp;
                }
            }

            // If neither source produced a file, the method ends without logging.
            if (iconFile != null && iconFile.exists()) {
                // Load NSImage from file path
                Pointer nsStringClass = objcLib.objc_getClass("NSString");
                Pointer stringWithUTF8StringSel = objcLib.sel_registerName("stringWithUTF8String:");
                Pointer pathStr = (Pointer) objc_msgSend.invoke(
                    Pointer.class, new Object[]{nsStringClass, stringWithUTF8StringSel, iconFile.getAbsolutePath()});

                Pointer nsImageClass = objcLib.objc_getClass("NSImage");
                Pointer allocSel = objcLib.sel_registerName("alloc");
                Pointer nsImageAlloc = (Pointer) objc_msgSend.invoke(Pointer.class, new Object[]{nsImageClass, allocSel});
                
                Pointer initWithContentsOfFileSel = objcLib.sel_registerName("initWithContentsOfFile:");
                // The object must be sent alloc and then initWithContentsOfFile:. The init returns
                // nil when the file cannot be read as an image, and that case is skipped below.
                Pointer nsImage = (Pointer) objc_msgSend.invoke(Pointer.class, new Object[]{nsImageAlloc, initWithContentsOfFileSel, pathStr});
                
                if (nsImage != null) {
                    // Set as standard Dock icon on NSApplication
                    Pointer nsAppClass = objcLib.objc_getClass("NSApplication");
                    Pointer sharedAppSel = objcLib.sel_registerName("sharedApplication");
                    Pointer nsApp = (Pointer) objc_msgSend.invoke(Pointer.class, new Object[]{nsAppClass, sharedAppSel});
                    
                    Pointer setIconSel = objcLib.sel_registerName("setApplicationIconImage:");
                    // Replaces the Dock icon of the running process only; no file in the bundle is
                    // changed.
                    objc_msgSend.invokeVoid(new Object[]{nsApp, setIconSel, nsImage});
                    logger.info("Successfully applied native macOS application dock icon via Cocoa");
                }
            }
        } catch (Throwable t) {
            // Any native or I/O failure is logged as a warning and the application keeps its
            // current icon.
            logger.warn("Could not set macOS application dock icon via Cocoa: {}", t.getMessage());
        }
    }
}
