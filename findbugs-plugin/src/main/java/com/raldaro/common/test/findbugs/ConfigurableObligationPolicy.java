package com.raldaro.common.test.findbugs;

import com.raldaro.common.config.Config;
import com.raldaro.common.config.ConfigNotFoundException;
import com.raldaro.common.config.InvalidValueException;
import com.raldaro.common.test.LogTestCaseCategory;
import com.raldaro.common.util.MethodList;

import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.Detector2;
import edu.umd.cs.findbugs.NonReportingDetector;
import edu.umd.cs.findbugs.ba.obl.Obligation;
import edu.umd.cs.findbugs.ba.obl.ObligationPolicyDatabase;
import edu.umd.cs.findbugs.ba.obl.ObligationPolicyDatabaseAction;
import edu.umd.cs.findbugs.ba.obl.ObligationPolicyDatabaseActionType;
import edu.umd.cs.findbugs.ba.obl.ObligationPolicyDatabaseEntry;
import edu.umd.cs.findbugs.ba.obl.ObligationPolicyDatabaseEntryType;
import edu.umd.cs.findbugs.classfile.CheckedAnalysisException;
import edu.umd.cs.findbugs.classfile.ClassDescriptor;
import edu.umd.cs.findbugs.classfile.Global;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.ReferenceType;

/**
 * A detector that is used to provide policy information to the ObligationAnalysis.
 * This can be used to add/remove obligations for the configured methods.
 *
 */
public class ConfigurableObligationPolicy implements Detector2, NonReportingDetector {

    /**
     * The database comes from the global analysis cache, so entries added here go into the same
     * shared database the obligation analysis reads. It is fetched in finishPass, once the host
     * has registered it.
     */
    private ObligationPolicyDatabase mPolicyDatabase;
    /**
     * Loaded once, when the class is initialised. It is null when the config file is missing,
     * which turns finishPass into a no-op.
     */
    private static final TestConfig sConfig = TestConfig.load();

    /**
     * Constructor from the Factory
     *
     * @param bugReporter - bugReporter
     */
    public ConfigurableObligationPolicy(BugReporter bugReporter) {
        //no reporting allowed
    }

    /**
     * Looks up the detectors name.
     *
     * @return Detector's name
     */
    public String getDetectorClassName() {
        return getClass().getName();
    }

    /**
     * For us, nothing interesting to do per class.
     *
     * @param classDescriptor - descriptor for the current class
     * @throws CheckedAnalysisException - error reading class
     */
    public void visitClass(ClassDescriptor classDescriptor) throws CheckedAnalysisException {
    }

    /**
     * At the end of the pass adds the configured obligation-removing and
     * obligation-adding method lists to the policy database.
     */
    public void finishPass() {
        // A missing config disables this detector instead of failing the run.
        if (sConfig == null) {
            return;
        }
        mPolicyDatabase = Global.getAnalysisCache().getDatabase(ObligationPolicyDatabase.class);
        
        try {
            // Map keys are method lists and values are obligation class names.
            // ObligationDeletingMethods become DEL entries and ObligationAddingMethods become ADD
            // entries.
            for (Map.Entry<MethodList, String> entry : sConfig.getObligationRemovingMethodLists().entrySet()) {
                mPolicyDatabase.addEntry(createPolicyEntry(entry.getKey(), entry.getValue(), ObligationPolicyDatabaseActionType.DEL));
            }
            for (Map.Entry<MethodList, String> entry : sConfig.getObligationAddingMethodLists().entrySet()) {
                mPolicyDatabase.addEntry(createPolicyEntry(entry.getKey(), entry.getValue(), ObligationPolicyDatabaseActionType.ADD));
            }
        } catch (ClassNotFoundException ex) {
            // An obligation class that cannot be resolved stops the pass with an unchecked
            // exception instead of skipping the entry.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The obligation is resolved once here, so every match of this entry reuses the same action.
     */
    private ObligationPolicyEntry createPolicyEntry(MethodList methodList, String obligationClassName, ObligationPolicyDatabaseActionType entryType) throws ClassNotFoundException {
        ObjectType type = ObjectType.getInstance(obligationClassName);
        Obligation obligation = mPolicyDatabase.getFactory().getObligationByType(type);
        return new ObligationPolicyEntry(methodList, obligation, entryType);
    }

    private static final class ObligationPolicyEntry implements ObligationPolicyDatabaseEntry {
        private final MethodList mMethodList;
        private final ObligationPolicyDatabaseAction mAction;

        private ObligationPolicyEntry(MethodList methodList, Obligation obligation, ObligationPolicyDatabaseActionType actionType) {
            mMethodList = methodList;
            mAction = new ObligationPolicyDatabaseAction(actionType, obligation);
        }

        /**
         * Every configured entry is STRONG.
         */
        public ObligationPolicyDatabaseEntryType getEntryType() {
            return ObligationPolicyDatabaseEntryType.STRONG;
        }

        /**
         * Only object receivers can match; array receivers never get an action. Returns true
         * exactly when the shared action was added.
         */
        public boolean getActions(ReferenceType receiverType, String methodName, String signature, boolean isStatic, Collection<ObligationPolicyDatabaseAction> actions) {
            if (!(receiverType instanceof ObjectType)) {
                return false;
            }
            String className = ((ObjectType) receiverType).getClassName();
            if (!mMethodList.isMethodInList(className, methodName, signature)) {
                return false;
            }
            actions.add(mAction);
            return true;
        }

        public Collection<Obligation> getAllObligations() {
            return Collections.singletonList(mAction.getObligation());
        }
    }

    /**
     * Wraps the "findbugs-obligation-policy" config.
     */
    public static final class TestConfig extends FindBugsTestConfig {
        private static final LogTestCaseCategory CAT = LogTestCaseCategory.getTestInstance(TestConfig.class);

        /**
         * Locates the config file through the config manager and parses
         * it returning an instance of {@link TestConfig}.
         *
         * @return the parsed TestConfig, or null if the config is missing.
         */
        public static TestConfig load() {
            TestConfig config = null;
            try {
                config = (TestConfig) getConfigManager().getWrappedConfig("findbugs-obligation-policy", TestConfig.class);
            } catch (ConfigNotFoundException cnfe) {
                CAT.warn("Missing config files disables ConfigurableObligationPolicy", cnfe);
            }
            return config;
        }

        /**
         * Validation runs in the constructor, so a TestConfig only exists once both maps have
         * passed validateIsMap.
         */
        public TestConfig(Config config) throws InvalidValueException {
            super(config);
            validate();
        }

        /**
         * Subclass keys are checked first, then the base class checks run.
         */
        protected void validate() throws InvalidValueException {
            validateIsMap("ObligationAddingMethods", MethodList.class, String.class);
            validateIsMap("ObligationDeletingMethods", MethodList.class, String.class);
            super.validate();
        }

        Map<MethodList, String> getObligationAddingMethodLists() {
            // The unchecked cast relies on validate() having checked this key as a
            // MethodList-to-String map.
            return (Map<MethodList, String>)mConfig.getMapValue("ObligationAddingMethods");
        }

        Map<MethodList, String> getObligationRemovingMethodLists() {
            return (Map<MethodList, String>)mConfig.getMapValue("ObligationDeletingMethods");
        }
    }
}
