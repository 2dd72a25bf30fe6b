/*
 * Runs an Eclipse application in an embedded Equinox. launch collects the folder's OSGi jars as
 * reference: bundle URLs, wraps the manifest-less jars and an icu4j jar beside the folder into
 * generated directory bundles, appends the extra plug-ins, and hands the list to EclipseStarter
 * through osgi.bundles. One temporary scratch folder holds the configuration, workspace and
 * wrapped bundles, and it is deleted after shutdown. Before the application runs, a weaving hook
 * is registered that rewrites Platform.getJobManager calls in EMF bundles.
 */
package com.calveria.swt.example;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.osgi.framework.BundleContext;
import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClass;

/**
 * Starts Equinox with the jars of a folder and the given plug-ins, runs an application and returns
 * its result. Jars without an OSGi manifest are wrapped as directory bundles: batik as
 * org.apache.batik.css, and icu4j 3.8 as com.ibm.icu.
 */
public class Launcher {

	public static final String APPLICATION = "com.calveria.swt.example.application";

	/** Arguments: the folder of jars, then the plug-ins (jars or folders) to add. */
	public static void main(String[] args) throws Exception {
		List<File> plugins = new ArrayList<File>();
		for (int i = 1; i < args.length; i++)
			plugins.add(new File(args[i]));
		Object result = launch(new File(args[0]), APPLICATION, plugins);
		// Any result that is not an Integer exits with status 0.
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}

	public static Object launch(File jarFolder, String application, List<File> plugins) throws Exception {
		File scratch = Files.createTempDirectory("calveria-example").toFile();
		List<String> bundles = new ArrayList<String>();
		List<File> unwrapped = new ArrayList<File>();
		// jarFolder must be a directory, or listFiles returns null; sorting fixes the bundle
		// order, which listFiles leaves unspecified.
		File[] jars = jarFolder.listFiles((dir, name) -> name.endsWith(".jar"));
		Arrays.sort(jars);
		for (File jar : jars) {
			// Jars with no manifest or no symbolic name go to the batik wrapper; org.eclipse.osgi
			// is left out because EclipseStarter already runs that framework.
			String name = symbolicName(jar);
			if (name == null)
				unwrapped.add(jar);
			else if (!name.equals("org.eclipse.osgi"))
				bundles.add(reference(jar) + startLevel(name));
		}
		bundles.add(reference(wrap(new File(scratch, "batik"), "org.apache.batik.css", "1.19.0", unwrapped)));
		// icu4j is looked up in an icu4j folder beside the jar folder, not inside it.
		File icu4j = new File(jarFolder.getParentFile(), "icu4j/icu4j-3.8.jar");
		bundles.add(reference(wrap(new File(scratch, "icu"), "com.ibm.icu", "3.8.0", List.of(icu4j))));
		for (File plugin : plugins)
			bundles.add(reference(plugin));

		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.bundles", String.join(",", bundles));
		properties.put("osgi.configuration.area", new File(scratch, "configuration").toURI().toString());
		properties.put("osgi.instance.area", new File(scratch, "workspace").toURI().toString());
		// osgi.clean discards any cached state of the configuration area at startup.
		properties.put("osgi.clean", "true");
		properties.put("eclipse.application", application);
		properties.put("eclipse.consoleLog", "true");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		// Registered after startup but before run, so classes the application loads from then on
		// pass through redirectJobManager.
		context.registerService(WeavingHook.class, Launcher::redirectJobManager, null);
		try {
			return EclipseStarter.run(null);
		} finally {
			EclipseStarter.shutdown();
			try (var files = Files.walk(scratch.toPath())) {
				// Reverse order puts children before their folder, so each folder is empty by the
				// time it is deleted.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	private static String startLevel(String symbolicName) {
		switch (symbolicName) {
		case "org.eclipse.equinox.common":
		case "org.apache.felix.scr":
		case "org.eclipse.equinox.event":
			// In osgi.bundles, @2:start starts a bundle at start level 2 and @start at the default
			// level; an empty suffix only installs it.
			return "@2:start";
		case "org.eclipse.core.runtime":
			return "@start";
		default:
			return "";
		}
	}

	private static String reference(File file) {
		return "reference:" + file.getAbsoluteFile().toURI();
	}

	private static String symbolicName(File jar) throws IOException {
		try (JarFile jarFile = new JarFile(jar)) {
			Manifest manifest = jarFile.getManifest();
			return manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		}
	}

	/** A directory bundle whose class path is the given jars, exporting all their packages. */
	private static File wrap(File folder, String symbolicName, String version, List<File> jars) throws IOException {
		new File(folder, "META-INF").mkdirs();
		TreeSet<String> packages = new TreeSet<String>();
		List<String> classPath = new ArrayList<String>();
		for (File jar : jars) {
			classPath.add(jar.getName());
			Files.copy(jar.toPath(), new File(folder, jar.getName()).toPath());
			try (JarFile jarFile = new JarFile(jar)) {
				for (JarEntry entry : Collections.list(jarFile.entries())) {
					String name = entry.getName();
					// Default-package classes have no slash and add no export; org/w3c/X.class
					// yields package org.w3c.
					if (name.endsWith(".class") && name.lastIndexOf('/') > 0)
						packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
				}
			}
		}
		List<String> exports = new ArrayList<String>();
		for (String name : packages)
			exports.add(name.startsWith("org.w3c.css.sac") ? name + ";version=\"1.3.0\"" : name);
		try (PrintWriter out = new PrintWriter(new File(folder, "META-INF/MANIFEST.MF"), "UTF-8")) {
			out.print("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n");
			out.print("Bundle-SymbolicName: " + symbolicName + "\nBundle-Version: " + version + "\n");
			// Each header ends with the newline added by folded, so the next header starts on its
			// own line.
			out.print("Bundle-ClassPath: " + folded(String.join(",", classPath)));
			out.print("Export-Package: " + folded(String.join(",", exports)));
		}
		return folder;
	}

	/** A manifest value folded into lines of at most 72 bytes. */
	private static String folded(String value) {
		StringBuilder folded = new StringBuilder();
		// Every 60 characters a newline and a space begin a continuation line: a 130-character
		// value becomes pieces 0–60, 60–120 and 120–130 on three lines.
		for (int i = 0; i < value.length(); i += 60)
			folded.append(i == 0 ? "" : "\n ").append(value, i, Math.min(value.length(), i + 60));
		return folded.append('\n').toString();
	}

	/**
	 * EMF Transaction 1.1 calls Platform.getJobManager(), which core.runtime no longer has; the
	 * call is redirected to Job.getJobManager(), of the same descriptor.
	 */
	private static void redirectJobManager(WovenClass wovenClass) {
		// Only bundles whose symbolic name starts with org.eclipse.emf. are rewritten.
		if (!wovenClass.getBundleWiring().getBundle().getSymbolicName().startsWith("org.eclipse.emf."))
			return;
		byte[] bytes = wovenClass.getBytes();
		// ISO-8859-1 maps each byte to one character, so an ASCII name in the constant pool is
		// found without parsing; classes without it keep their bytes.
		if (!new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).contains("getJobManager"))
			return;
		// Flag 0 recomputes no frames or stack sizes, which holds because only the owner of
		// matching calls changes while the name and descriptor stay the same.
		ClassWriter writer = new ClassWriter(0);
		new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean isInterface) {
						if (owner.equals("org/eclipse/core/runtime/Platform") && method.equals("getJobManager"))
							owner = "org/eclipse/core/runtime/jobs/Job";
						super.visitMethodInsn(opcode, owner, method, desc, isInterface);
					}
				};
			}
		}, 0);
		wovenClass.setBytes(writer.toByteArray());
	}
}
