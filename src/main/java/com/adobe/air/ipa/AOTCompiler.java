/*
 * Compiles a SWF stream ahead of time into a native Mach-O executable by running a fixed chain of
 * external tools: SWF to ABC files, ABC to LLVM bitcode, linking with runtime bitcode, `opt`
 * passes, `llc` plus assembler, `ld64`, and optionally `strip`. The constructor resolves every
 * tool path under the SDK directory for the host OS and creates a scratch folder inside the output
 * folder. `GenerateMacBinary` runs the steps in order. Each step stores its output file in a field
 * that the next step reads, so the order cannot change. A nonzero tool exit becomes a
 * `ProcessError`, which is rethrown as `InvalidInputException`.
 */
package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Listener;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

public class AOTCompiler
{
    public static final String MAC_X86_LIB_PATH = "/Developer/SDKs/MacOSX10.5.sdk";

    /**
     * Read once, by `convertSwfToAbc`.
     */
    private InputStream m_swfStream = null;

    private File m_strippedSWFFile = null;
    /**
     * ABC files in the order the SWF yielded them; `convertAbcToLlvmBitcode` passes them to the
     * emitter in this same order.
     */
    private Vector<File> m_abcFiles = new Vector<File>();

    /**
     * Each of these files is written by one pipeline step and read by the next, so each is null
     * until its step has run.
     */
    private File m_bitcodeFile = null;
    private File m_finalBCFile = null;
    private File m_optBCFile = null;
    private File m_asmFile = null;
    private File m_macOFile = null;
    private File m_macExe = null;

    /**
     * Prefix of every scratch file name, e.g. "AOT-0.abc" or "AOT-01-linked.bc".
     */
    private String m_baseName = "AOT";

    /**
     * Used as the key into the per-architecture option maps, as part of the SDK library file
     * names, and to pick the `arm` branch in `linkMachO`.
     */
    private String m_targetArch = "arm";
    private boolean m_verbose = false;
    private boolean m_debugger = false;
    private File m_tempFolder = null;
    private File m_outputFolder = null;

    /**
     * Used for the linker's `-F`/`-L` search paths, and as the substring that `ValidateAOTSDK`
     * uses to pick which tool paths to check.
     */
    private String m_captiveSdkRoot = null;
    /**
     * Null means no `-O` pass in `optimizeBitcode`, and `llc` always gets `-fast`.
     */
    private String m_optLevel = null;

    /**
     * Progress counters; `GenerateMacBinary` resets them and `reportProgress` advances them.
     */
    private int m_currStep ;
    private int m_totalSteps;

    /**
     * Extra `llc` and assembler arguments per target architecture; only an "arm" entry is defined.
     */
    private static final Map<String, List<String>> m_archToLLCOptions;
    private static final Map<String, List<String>> m_archToASMOptions;

    /**
     * Fallback ABC written when the SWF contains no ABC blocks, so the emitter always has at least
     * one input file.
     */
    private static final byte[] m_emptyABC = new byte[] { (byte)0x10, (byte)0x00, (byte)0x2e, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x02,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x01,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01,
        (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00,
        (byte)0x01, (byte)0x01, (byte)0x01, (byte)0x02,
        (byte)0x03, (byte)0xd0, (byte)0x30, (byte)0x47,
        (byte)0x00, (byte)0x00};

    /**
     * Runs once when the class loads, before any instance can look up the option maps.
     */
    static
    {
        m_archToLLCOptions = getArchToLLCOptions();
        m_archToASMOptions = getArchToASMOptions();
    }

    private static Map<String, List<String>> getArchToLLCOptions()
    {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        result.put("arm", new ArrayList<String>());
        return result;
    }

    private static Map<String, List<String>> getArchToASMOptions()
    {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        // The assembler is told to emit code for the armv6 architecture.
        result.put("arm", Arrays.asList(new String[] { "-arch", "armv6" }));
        return result;
    }

    private Listener m_listener = null;

    /**
     * Optional; while it is null, `reportProgress` still counts steps but notifies no one.
     */
    public void setListener(Listener listener){
        this.m_listener = listener;
    }

    /**
     * `optLevel` is kept as text and spliced into `-O<level>` and into a file name. `compressSWF`
     * is passed on to `SWFUtils`. Throws `UnsupportedOperationException` on a host that is neither
     * Mac nor Windows; by then the scratch folder has already been created.
     */
    public AOTCompiler(String targetArch, InputStream swfStream, String AOTSdkDir, String outputPath, String optLevel,
            boolean verbose, boolean compressSWF, boolean debugger) throws IOException
    {
        m_swfStream = swfStream;
        m_targetArch = targetArch;
        m_verbose = verbose;
        m_debugger = debugger;
        m_outputFolder = new File(outputPath);
        m_captiveSdkRoot = AOTSdkDir;
        m_optLevel = optLevel;

        // Reserve a unique name as a file, then replace it with a directory of the same name.
        m_tempFolder = File.createTempFile("aot", null, m_outputFolder);
        // `createTempFile` throws `IOException` if the output folder does not exist, so the
        // constructor fails before any tool path is set.
        m_tempFolder.delete();
        m_tempFolder.mkdirs();

        m_compressSWF = compressSWF;

        // The host OS picks the executable names: `.exe` suffixes and a `java.exe` found on PATH
        // under Windows, `/usr/bin/java` on Mac.
        String osName = System.getProperty("os.name");

        if (osName.indexOf("Mac") != -1)
        { // Mac
            m_tools.put("strip", AOTSdkDir + "/bin/strip/strip");
            m_tools.put("as", AOTSdkDir + "/bin/as/arm-apple-darwin9-as");
            m_tools.put("ld64", AOTSdkDir + "/bin/ld64/i686-apple-darwin9-ld64");
            m_tools.put("llvm-link", AOTSdkDir + "/bin/llvm-link");
            m_tools.put("llvm-ld", AOTSdkDir + "/bin/llvm-ld");
            m_tools.put("llc", AOTSdkDir + "/bin/llc");
            m_tools.put("opt", AOTSdkDir + "/bin/opt");
            m_tools.put("java", "/usr/bin/java");
        }
        else if (osName.indexOf("Windows") != -1)
        { // Windows
            m_tools.put("strip", AOTSdkDir + "/bin/strip/strip.exe");
            m_tools.put("as", AOTSdkDir + "/bin/as/arm-apple-darwin9-as.exe");
            m_tools.put("ld64", AOTSdkDir + "/bin/ld64/i686-apple-darwin9-ld64.exe");
            m_tools.put("llvm-link", AOTSdkDir + "/bin/llvm-link.exe");
            m_tools.put("llvm-ld", AOTSdkDir + "/bin/llvm-ld.exe");
            m_tools.put("llc", AOTSdkDir + "/bin/llc.exe");
            m_tools.put("opt", AOTSdkDir + "/bin/opt.exe");
            m_tools.put("java", "java.exe");
        }
        else
        {
            throw new UnsupportedOperationException("Functionality not supported on : " + osName);
        }

        // Jar, ABC and API-list paths that are the same on every supported host.
        m_tools.put("go", AOTSdkDir + "/lib/go.jar");
        m_tools.put("asc", AOTSdkDir + "/lib/asc.jar");
        m_tools.put("builtin", AOTSdkDir + "/lib/builtin.abc");
        m_tools.put("avmglue", AOTSdkDir + "/lib/avmglue.abc");
        m_tools.put("bitcode.api", AOTSdkDir + "/lib/bitcode.api.txt");

        // Architecture-specific runtime files; with `targetArch` "arm" this gives e.g.
        // `<sdk>/lib/libavmplus.arm-air.bc.a`.
        m_tools.put("aotcompiler", AOTSdkDir + "/lib/AOTCompiler." + m_targetArch + "-air.bc");
        m_tools.put("libaot", AOTSdkDir + "/lib/libAOTCompiler." + m_targetArch + "-air.bc.a");
        m_tools.put("libavmplus", AOTSdkDir + "/lib/libavmplus." + m_targetArch + "-air.bc.a");
        m_tools.put("libmmgc", AOTSdkDir + "/lib/libMMgc." + m_targetArch + "-air.bc.a");

        // Native archives used only by `linkMachO`; exactly one of the debugger and no-debugger
        // archives is linked.
        m_tools.put("libruntimeaot", AOTSdkDir + "/lib/libRuntimeAOT." + m_targetArch + "-air.a");
        m_tools.put("libdebugger", AOTSdkDir + "/lib/libDebugger." + m_targetArch + "-air.a");
        m_tools.put("libnodebugger", AOTSdkDir + "/lib/libNoDebugger." + m_targetArch + "-air.a");
    }

    /**
     * Launches the cmd as a separate process
     */
    public int launchProcess(List<String> cmdLine) throws IOException
    {
        // Starts at 1 so that an interrupt before `waitFor` returns still yields a nonzero code,
        // which every caller treats as failure.
        int retCode = 1;

        try
        {
            if (m_verbose)
            {
                System.out.println("Launching process with cmd: ");
                System.out.println(cmdLine.toString());
            }

            ProcessBuilder rProcessBuilder = new ProcessBuilder(cmdLine);
            Process rProcess = rProcessBuilder.start();
            // Stdout and stderr are each read on their own thread while the child runs, which
            // keeps it from stalling on a full pipe buffer; only the stderr reader is given
            // `m_verbose`.
            Utils.OutputEater consumeInput = new Utils.OutputEater(rProcess.getInputStream(), false, false);
            Utils.OutputEater consumeErr = new Utils.OutputEater(rProcess.getErrorStream(), m_verbose, false);
            consumeInput.start();
            consumeErr.start();
            retCode = rProcess.waitFor();
            // Joining after `waitFor` ensures both streams are fully drained before the exit code
            // is returned.
            consumeInput.join();
            consumeErr.join();
        }
        catch (InterruptedException e)
        {

        }
        return retCode;
    }



    /**
     * Resolves `path` inside the scratch folder and returns it as a new empty file, replacing any
     * earlier file of that name. Parent folders are not created.
     */
    public File getNewTempFile(String path) throws IOException
    {
        File rFile = new File(m_tempFolder, path);
        if (rFile.exists())
        {
            rFile.delete();
        }
        rFile.createNewFile();
        return rFile;
    }

    /**
     * Launches a jar file as a new JAVA VM process
     *
     * @param jarFileName
     *            External file. If className is null it is run via the -jar parameter, otherwise it is used as the
     *            -classpath and className is run as the main class.
     */
    public int executeJarFile(String jarFileName, List<String> args, boolean verbose, String className)
            throws IOException
    {
        List<String> javaArgs = new ArrayList<String>();
        javaArgs.add(m_tools.get("java"));

        // On a 64-bit JVM the child is forced to 32-bit with `-d32`; on Windows that is refused
        // outright with an `IOException`.
        String dataModel = System.getProperty("sun.arch.data.model");
        if (dataModel.indexOf("64") != -1)
        {
            String osName = System.getProperty("os.name");
            if (osName.indexOf("Windows") != -1)
            {
                throw new IOException("Only x32 JVM supported");
            }
            javaArgs.add("-d32");
        }

        javaArgs.add("-Xms256m");
        javaArgs.add("-Xmx1024m");
        javaArgs.add("-ea"); // enable assertions

        if (className == null)
        {// Run from jar file
            javaArgs.add("-jar");
            javaArgs.add(jarFileName);
        }
        else
        {// Run the given main class from the classpath
            javaArgs.add("-classpath");
            javaArgs.add(jarFileName);
            javaArgs.add(className);
        }
        // Caller arguments come after the jar or main class, so they reach the launched program
        // rather than the JVM.
        javaArgs.addAll(args);

        return launchProcess(javaArgs);
    }

    private HashMap<String, String> m_tools = new HashMap<String, String>();
    private boolean m_compressSWF = false;

    protected void convertSwfToAbc() throws InvalidInputException
    {
        try
        {
            // Each ABC block from `SWFUtils` is written to AOT-0.abc, AOT-1.abc, and so on, and
            // recorded in `m_abcFiles`. Any exception, I/O included, is reported as an invalid
            // SWF.
            SWFUtils util = new SWFUtils(m_swfStream, m_compressSWF);
            int index = 0;
            ListIterator<byte[]> iter = util.getABCs().listIterator();
            while (iter.hasNext())
            {
                File temp = getNewTempFile(m_baseName + "-" + index++ + ".abc");
                m_abcFiles.add(temp);

                FileOutputStream fop = new FileOutputStream(temp);
                fop.write(iter.next());
                fop.flush();
                fop.close();
            }

            // An `index` of 0 means the loop wrote nothing, so the fallback ABC becomes AOT-0.abc.
            if (index == 0)
            {
                // No abc files in this swf. Add an empty abc file
                File temp = getNewTempFile(m_baseName + "-" + index++ + ".abc");
                m_abcFiles.add(temp);

                FileOutputStream fop = new FileOutputStream(temp);
                fop.write(m_emptyABC);
                fop.flush();
                fop.close();
            }

            // `linkMachO` embeds the SWF as exported here into the executable on the `arm` path.
            m_strippedSWFFile = getNewTempFile(m_baseName + "-stripped.swf");
            util.exportToFile(m_strippedSWFFile);
        }
        catch (Exception e)
        {
            throw new InvalidInputException("Invalid input. Not a valid swf file");
        }
    }

    protected void convertAbcToLlvmBitcode() throws IOException, ProcessError
    {

        m_bitcodeFile = getNewTempFile(m_baseName + ".bc");
        List<String> args = new ArrayList<String>();

        args.add(m_tools.get("aotcompiler"));
        args.add(m_tools.get("builtin"));

        if (m_targetArch.equals("x86"))
        {
            args.add(m_tools.get("shell_toplevel"));
        }
        else
        {
            args.add(m_tools.get("avmglue"));
        }

        if (m_debugger)
        {
            args.add("-debugger");
        }

        args.add("-output");
        args.add(m_bitcodeFile.getAbsolutePath());
        // `--` separates emitter options from the list of input ABC files.
        args.add("--");
        ListIterator<File> iter = m_abcFiles.listIterator();
        while (iter.hasNext())
        {
            args.add(iter.next().getAbsolutePath());
        }

        int retCode = executeJarFile(m_tools.get("go"), args, false, "adobe.abc.LLVMEmitter");

        if (retCode != 0)
        {
            throw new ProcessError(m_tools.get("go"), "Unable to convert abc to llvm bit code", retCode);
        }
    }

    protected void linkBitcodeFiles() throws IOException, ProcessError
    {
        // `llvm-ld` joins the app bitcode with three runtime bitcode archives into a single
        // library-style module, with its own optimization turned off; the `opt` passes handle that
        // next.
        m_finalBCFile = getNewTempFile(m_baseName + "-01-linked.bc");
        List<String> args = new ArrayList<String>();

        args.add(m_tools.get("llvm-ld"));
        args.add("-v");
        args.add("-o=" + m_finalBCFile.getAbsolutePath());
        args.add("-link-as-library");
        args.add("-disable-opt");

        args.add(m_bitcodeFile.getAbsolutePath());
        args.add(m_tools.get("libaot"));
        args.add(m_tools.get("libavmplus"));
        args.add(m_tools.get("libmmgc"));

        int retCode = launchProcess(args);

        if (retCode != 0)
        {
            throw new ProcessError(m_tools.get("llvm-ld"), "Unable to link runtime libraries with app bc", retCode);
        }
    }

    protected void optimizeBitcode() throws IOException, ProcessError
    {
        // Chains up to three `opt` runs, each reading the previous output. For example, with
        // `m_optLevel` "2" the files are AOT-03-opt-O2.bc, then AOT-02-opt-dce.bc, then
        // AOT-04-eh.bc. The last file is kept in `m_optBCFile`.
        File bitcode = m_finalBCFile;
        File newBitCode = null;
        List<String> args = new ArrayList<String>();
        if (m_optLevel != null)
        {
            newBitCode = getNewTempFile(m_baseName + "-03-opt-O" + m_optLevel + ".bc");
            args.add(m_tools.get("opt"));
            args.add("-O" + m_optLevel);
            args.add("-f");
            args.add("-o");
            args.add(newBitCode.getAbsolutePath());
            args.add(bitcode.getAbsolutePath());

            int retCode = launchProcess(args);

            if (retCode != 0)
            {
                throw new ProcessError(m_tools.get("opt"), "Optimization step failed", retCode);
            }

            bitcode = newBitCode;
            // The argument list is reused, so it must be emptied before the next command is built.
            args.clear();

        }

        newBitCode = getNewTempFile(m_baseName + "-02-opt-dce.bc");
        args.add(m_tools.get("opt"));
        // Symbols not listed in the SDK's `bitcode.api.txt` are made internal, so `globaldce` and
        // `adce` can delete whatever is unreachable from the listed API.
        args.add("-internalize-public-api-file=" + m_tools.get("bitcode.api"));
        args.add("-internalize");
        args.add("-globaldce");
        args.add("-adce");
        args.add("-f");
        args.add("-o");
        args.add(newBitCode.getAbsolutePath());
        args.add(bitcode.getAbsolutePath());

        // Advanced before the launch; a failed run throws below, so the stale value is never used.
        bitcode = newBitCode;

        int retCode = launchProcess(args);

        if (retCode != 0)
        {
            throw new ProcessError(m_tools.get("opt"), "Optimization step failed", retCode);
        }
        args.clear();

        newBitCode = getNewTempFile(m_baseName + "-04-eh.bc");
        args.add(m_tools.get("opt"));
        // Rewrites `invoke` instructions into plain calls while keeping correct exception-handling
        // behaviour.
        args.add("-enable-correct-eh-support");
        args.add("-lowerinvoke");
        args.add("-f");
        args.add("-o");
        args.add(newBitCode.getAbsolutePath());
        args.add(bitcode.getAbsolutePath());

        retCode = launchProcess(args);

        if (retCode != 0)
        {
            throw new ProcessError(m_tools.get("opt"), "Optimization step failed", retCode);
        }

        m_optBCFile = newBitCode;
    }

    protected void compileBitcode() throws IOException, ProcessError
    {
        // Two processes: `llc` turns `m_optBCFile` into assembly, then the assembler turns that
        // into `m_macOFile`. `-disable-fp-elim` keeps frame pointers.
        m_asmFile = getNewTempFile(m_baseName + ".asm");

        List<String> args = new ArrayList<String>();

        args.add(m_tools.get("llc"));

        args.add("-disable-fp-elim");
        args.add("-march");
        args.add(m_targetArch);
        args.addAll(m_archToLLCOptions.get(m_targetArch));
        args.add("-f");
        args.add("-o");
        args.add(m_asmFile.getAbsolutePath());

        args.add(m_optBCFile.getAbsolutePath());

        // `-fast` is added when no opt level is set, and also when one is set but the host is
        // Windows. With `m_optLevel` "2" on Mac, `llc` runs without it.
        if (m_optLevel != null)
        {
            String osName = System.getProperty("os.name");
            if (osName.indexOf("Windows") != -1)
            { // Windows
                args.add("-fast");
            }
        }
        else
        {
            args.add("-fast");
        }

        int retCode = launchProcess(args);

        // The assembler runs only if `llc` succeeded; a failure in either one is reported under
        // the `llc` path.
        if (retCode == 0)
        {
            args.clear();
            m_macOFile = getNewTempFile(m_baseName + ".o");
            args.add(m_tools.get("as"));
            args.addAll(m_archToASMOptions.get(m_targetArch));
            args.add("-o");
            args.add(m_macOFile.getAbsolutePath());
            args.add(m_asmFile.getAbsolutePath());

            retCode = launchProcess(args);

        }

        if (retCode != 0)
        {
            throw new ProcessError(m_tools.get("llc"), "Compilation to MachO failed", retCode);
        }
    }

    protected void linkMachO() throws IOException, ProcessError
    {
        // The executable is created in the output folder rather than the scratch folder, so the
        // cleanup in `GenerateMacBinary` does not delete it. Its name comes from `createTempFile`
        // and ends in ".tmp".
        m_macExe = File.createTempFile("aot", null, m_outputFolder);

        List<String> args = new ArrayList<String>();

        args.add(m_tools.get("ld64"));
        // `-Z` drops the linker's default search paths, so libraries and frameworks are looked up
        // only under the SDK root directories listed next.
        args.add("-Z");
        args.add("-F" + m_captiveSdkRoot + "/stub");
        args.add("-L" + m_captiveSdkRoot + "/lib");
        args.add("-L" + m_captiveSdkRoot + "/lib/gcc");
        args.add("-L" + m_captiveSdkRoot + "/stub");

        args.add("-o");
        args.add(m_macExe.getAbsolutePath());

        args.add("-arch");
        args.add(m_targetArch);
        args.add(m_macOFile.getAbsolutePath());

        args.add("-ObjC");
        // Only `_main` stays exported; `-dead_strip` removes code and data unreachable from it.
        args.add("-exported_symbol");
        args.add("_main");
        args.add("-dead_strip");

        // Matches the `-debugger` choice made in `convertAbcToLlvmBitcode`.
        if (m_debugger)
        {
            args.add(m_tools.get("libdebugger"));
        }
        else
        {
            args.add(m_tools.get("libnodebugger"));
        }

        // The `arm` branch embeds the stripped SWF as section `__ic` of segment `__TEXT` and links
        // the iOS frameworks plus the AOT runtime archive. Any other architecture gets a macOS
        // desktop link with a 10.5.6 minimum version.
        if (m_targetArch.equals("arm"))
        {
            args.add("-sectcreate");
            args.add("__TEXT");
            args.add("__ic");
            args.add(m_strippedSWFFile.getAbsolutePath());

            args.add("-lstdc++.6");

            args.add("-lcrt1.o");
            args.add("-lgcc_s.1");
            args.add("-lgcc");

            args.add("-lSystem.B");
            args.add("-lz");

            args.add("-framework");
            args.add("CoreFoundation");
            args.add("-framework");
            args.add("UIKit");
            args.add("-framework");
            args.add("CoreGraphics");
            args.add("-framework");
            args.add("Foundation");
            args.add("-lobjc");

            args.add("-framework");
            args.add("SystemConfiguration");

            args.add("-framework");
            args.add("AudioToolbox");
            args.add("-framework");
            args.add("CFNetwork");
            args.add("-framework");
            args.add("QuartzCore");
            args.add("-framework");
            args.add("OpenGLES");
            args.add("-framework");
            args.add("CoreLocation");

            args.add(m_tools.get("libruntimeaot"));
        }
        else
        {
            args.add("-macosx_version_min");
            args.add("10.5.6");

            args.add("-lstdc++");
            args.add("-lcrt3.o");
            args.add("-lcrt1.10.5.o");
            args.add("-lgcc_s.10.5");
            args.add("-lgcc");

            args.add("-lSystem.B_debug");
            args.add("-lz");

            args.add("-framework");
            args.add("CoreServices");
        }

        int retCode = launchProcess(args);

        if (retCode != 0)
        {
            throw new ProcessError(m_tools.get("ld64"), "Unable to generate executable", retCode);
        }
    }

    protected void stripExeSymbols() throws IOException, ProcessError
    {
        if (m_verbose)
        {
            System.out.println("Stripping symbols.");
        }
        List<String> args = new ArrayList<String>();
        // Rewrites the executable in place; `-x` removes local symbols, and `-r` keeps symbols
        // referenced dynamically.
        args.add(m_tools.get("strip"));
        args.add("-x");
        args.add("-r");
        args.add(m_macExe.getAbsolutePath());

        int retCode = launchProcess(args);

        if (retCode != 0)
        {
            throw new ProcessError(m_tools.get("strip"), "Unable to strip symbols from executable", retCode);
        }
    }

    public void ValidateAOTSDK() throws SDKDamagedException
    {
        // Checks only tool paths that contain the SDK root as a substring, so the `java` entry is
        // skipped. Throws for the first missing file found, in `HashMap` iteration order.
        Iterator<String> pathIterator = m_tools.values().iterator();
        while (pathIterator.hasNext()) {
            String filePath = pathIterator.next();
            // Filter based on the captive sdk folder
            if (filePath.indexOf(m_captiveSdkRoot) >= 0) {
                File tmpFile = new File(filePath);
                if (!tmpFile.exists()) {
                    throw new SDKDamagedException(filePath);
                }
            }
        }
    }

    /**
     * Generates the native binary.
     *
     */
    public void GenerateMacBinary(boolean withSymbols)
            throws IOException, InvalidInputException, SDKDamagedException
    {
        try
        {
            // Validation runs before any scratch output is produced. `m_totalSteps` equals the
            // number of `reportProgress` calls: six, or seven when stripping.
            m_totalSteps = withSymbols ? 6 : 7;
            m_currStep = 0;
            ValidateAOTSDK();
            convertSwfToAbc();
            reportProgress();
            convertAbcToLlvmBitcode();
            reportProgress();
            linkBitcodeFiles();
            reportProgress();
            optimizeBitcode();
            reportProgress();
            compileBitcode();
            reportProgress();
            linkMachO();
            reportProgress();
            if (!withSymbols)
            {
                stripExeSymbols();
                reportProgress();
            }

            if (m_verbose)
            {
                System.out.println("Successfully created IPA");
            }
        }
        catch (ProcessError e)
        {
            if (m_verbose)
            {
                e.printStackTrace();
            }
            throw new InvalidInputException("Invalid input swf. Error executing : " + e.getProcessName());
        }
        finally
        {
            // In verbose mode the scratch folder and every intermediate file are left on disk;
            // otherwise they are deleted whether or not the build succeeded.
            if (!m_verbose)
            {
                Utils.deleteAll(m_tempFolder);
            }
        }
    }

    private void reportProgress()
    {
        // Dividing by `m_totalSteps + 1` keeps the result below 100. With 6 steps the values are
        // 14, 28, ..., 85 (6/7·100 = 85.7, truncated); with 7 steps the last is 87.
        int percentDone = (int) ((++m_currStep / (m_totalSteps + 1f)) * 100);
        if (m_listener != null)
        {
            m_listener.progress(percentDone, 100);
        }
    }

    /**
     * Null until `linkMachO` has run.
     */
    public File getExecutable()
    {
        return m_macExe;
    }
}
