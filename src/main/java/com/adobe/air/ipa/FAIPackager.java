/*
 * Command-line entry point named fai-packager that builds an .ipa package. It specializes a
 * generic entry point by overriding its parsing hooks: target names, the undocumented `-X` flags,
 * provisioning profile, and signing options. It supplies an `IPAPackager`, which the parsed
 * settings are written into. `main` exits with the status returned by `run`.
 */
package com.adobe.air.ipa;

import com.adobe.air.ADTEntrypoint;
import com.adobe.argv.UsageError;
import com.adobe.ucf.Packager;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.IOException;

public class FAIPackager extends ADTEntrypoint {
    private static final String EXT_IPA = "ipa";

    /**
     * Flags absent from `printUsage`, handled by `parseUndocumentedParam`.
     */
    private static final String ARG_OPTIMIZE = "-Xo";
    private static final String ARG_COMPRESSSWF = "-XcompressSWF";
    private static final String ARG_VERBOSE = "-Xverbose";
    private static final String ARG_DEBUGGER = "-Xdebugger";
    private static final String ARG_PROVISIONING_PROFILE = "-provisioning-profile";


    public static void main(String[] args) {
        FAIPackager faiPackager = new FAIPackager();
        int result = faiPackager.run(args);
        System.exit(result);
    }

    public String getExecutableName() {
        return "fai-packager";
    }

    protected void printUsage() {
        System.err.println("usage:");
        System.err.println("  fai-packager -help");
        System.err.println("  fai-packager -package -target ( ipa-test | ipa-debug | ipa-app-store | ipa-ad-hoc ) " +
            "-provisioning-profile <profile> SIGNING_OPTIONS <output-package> ( FILE_OPTIONS | <input-package> )");
        System.err.println("  fai-packager -version");
        System.err.println();

        System.err.println("SIGNING_OPTIONS: -storetype <type> ( -keystore <store> )? ( -storepass <pass> )" +
            "? ( -alias <aliasName> )? ( -keypass <pass> )? ( -providerName <name> )?");
        System.err.println("FILE_OPTIONS:    <app-desc> <fileOrDir>* (( -C <dir> <fileOrDir>+ ) | ( -e < file> " +
            "<path> ))*");
    }

    /**
     * Consumes at most one recognized flag per call and returns false, consuming nothing, when the
     * next argument is not one. `-Xo` takes a value that must parse as an integer from 1 to 3; a
     * non-numeric value makes `parseInt` throw `NumberFormatException`. For "-Xo 2", the string
     * "2" is passed on unchanged.
     */
    protected boolean parseUndocumentedParam() throws UsageError {
        if (args.peek(ARG_OPTIMIZE)) {
            args.accept(ARG_OPTIMIZE);
            String optimizeLevel = args.accept();
            int level = Integer.parseInt(optimizeLevel);
            if(level < 1 || level > 3)
            {
                throw new UsageError("Invalid value for " + ARG_OPTIMIZE + ". Valid value range: [1 - 3]");
            }
            getIPAPackager().setOptimizeLevel(optimizeLevel);
        } else if (args.peek(ARG_COMPRESSSWF)) {
            args.accept(ARG_COMPRESSSWF);
            getIPAPackager().setCompressSWF(true);
        } else if (args.peek(ARG_VERBOSE)) {
            args.accept(ARG_VERBOSE);
            getIPAPackager().setVerbose(true);
        } else if (args.peek(ARG_DEBUGGER)) {
            args.accept(ARG_DEBUGGER);
            getIPAPackager().setDebugger(true);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Left empty, so no app signing options are parsed here.
     */
    protected void parseAppSigningOptions() throws UsageError
    {
        // FAI Packager does NOT support app signing
    }

    /**
     * Accepts exactly four target names and stores the chosen one unchanged; any other value is a
     * usage error.
     */
    protected void parseTarget() throws UsageError {
        args.accept("-target");
        String targetValue = args.accept();

        if (targetValue.equals("ipa-test") ||
            targetValue.equals("ipa-debug") ||
            targetValue.equals("ipa-ad-hoc") ||
            targetValue.equals("ipa-app-store") )
        {
            getIPAPackager().setPackageConfiguration(targetValue);
        } else {
            throw new UsageError("unknown package target " + targetValue + "; should be ipa-test, ipa-debug, " +
                    "ipa-app-store or ipa-ad-hoc");
        }
    }

    /**
     * `-tsa` is rejected before the base class can parse it; every other option is handled by the
     * base class.
     */
    protected boolean cacheSigningOption(UCF.SigningOptions options) throws UsageError
    {
        if (args.peek("-tsa"))
        {
            throw new UsageError("-tsa option not supported");
        }
        else
        {
            return super.cacheSigningOption(options);
        }
    }

    /**
     * A provisioning profile is resolved to its canonical path. If none is given, signing options
     * must come next or parsing fails. In both cases the base parser then runs.
     */
    protected void parseNativeSigningOptions() throws UsageError {
        if (args.peek(ARG_PROVISIONING_PROFILE)) {
            args.accept(ARG_PROVISIONING_PROFILE);
            try {
                getIPAPackager().setMobileProvisioningProfile(new File(args.accept()).getCanonicalFile());
            } catch (IOException ie) {
                throw new UsageError("Error accessing mobile provisioning profile: " + ie.getMessage());
            }
        } else {

            if(!signingOptionNext(args))
                throw new UsageError("expected signing options");

        }

        super.parseNativeSigningOptions();
    }

    protected String getExtension() {
        return EXT_IPA;
    }

    /**
     * The cast holds because `newPackager` always creates an `IPAPackager`.
     */
    private IPAPackager getIPAPackager() {
        return (IPAPackager) getPackager();
    }

    protected Packager newPackager() {
        return new IPAPackager();
    }

}
