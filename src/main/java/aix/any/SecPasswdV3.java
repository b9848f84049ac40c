package aix.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.Logger;
import any.common.ParameterParser;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import unix.utils.credentials.InvalidUserEntry;
import unix.utils.credentials.LocalCredentialsProvider;
import unix.utils.credentials.Password;
import unix.utils.credentials.User;
import unix.utils.credentials.ldap.LDAPCredentialsProvider;

/**
 * Collects password information (user name, flags, and the last change)
 * from /etc/security/passwd.
 */
public class SecPasswdV3 extends CollectorV2
    {
    private static final int RELEASE                           = 2;

    /*
     * Users can also be retrieved from the LDAP repository.
     *
     * PROCESS_LDAP_INFO - This parameter allows to select which users belonging
     * to the local and ldap repository will be processed by the collector.
     */
    
    // Utilities
	private Logger log = new Logger(this);

    // Collector descriptions
    private static final String DESCRIPTION                    = "Description: Collects password information (" + //$NON-NLS-1$
                                                                 "username, flags, encryption type, and the last password change date) from the " + //$NON-NLS-1$
                                                                 "/etc/security/passwd file.\n " + //$NON-NLS-1$
                                                                 "In order to retrieve also informations about users from the LDAP repository the " + //$NON-NLS-1$
                                                                 "PROCESS_LDAP_INFO parameter value should be 2."; //$NON-NLS-1$

    private static final String[] COMPATIBLE_OS                = { "AIX" }; //$NON-NLS-1$
    private static final String   EXECUTE_METHOD_NAME          = "internalExecute()"; //$NON-NLS-1$

    // Table Constants
    private static final short    TRUE                         = 1;
    private static final short    FALSE                        = 0;

    private static final long     MS_PER_DAY                   = (24 * 60 * 60 * 1000);
    
    private static final String   ATTRIB_FLAG_ADMIN            = "ADMIN"; //$NON-NLS-1$
    private static final String   ATTRIB_FLAG_ADMCHG           = "ADMCHG"; //$NON-NLS-1$
    private static final String   ATTRIB_FLAG_NOCHECK          = "NOCHECK"; //$NON-NLS-1$

    // Indexes into the TABLE_DEFINITION[] for values.
    static final int              F_BASE                       = 0;
    static final int              F_USER_NAME                  = F_BASE + 0;
    static final int              F_ALLOW_ADMIN                = F_BASE + 1;
    static final int              F_ALLOW_ADMCHG               = F_BASE + 2;
    static final int              F_ALLOW_NOCHECK              = F_BASE + 3;
    static final int              F_LAST_UPDATE                = F_BASE + 4;
    static final int              F_ACCOUNT_ACTIVE             = F_BASE + 5;
    static final int              F_PASS_EMPTY                 = F_BASE + 6;
    static final int              F_PASS_SAME_AS_UNAME         = F_BASE + 7;
    static final int              F_IS_MD5                     = F_BASE + 8;
    static final int              F_IS_BLOWFISH                = F_BASE + 9;
    static final int              F_IS_DES                     = F_BASE + 10;
    static final int              F_USER_TYPE                  = F_BASE + 11;
    static final int              F_ENC_TYPE                   = F_BASE + 12;

	// Table Definition
	private static final String[] TABLENAME                    = {
                                                                 "AIX_SEC_PASSWD_V3", }; //$NON-NLS-1$

	private static final Column[][] TABLE_DEFINITION  = 
		{
         // Passwd
		  {
		   new Column("USER_NAME", Types.VARCHAR, 32), //$NON-NLS-1$
		   new Column("ALLOW_ADMIN", Types.SMALLINT, 0), //$NON-NLS-1$
		   new Column("ALLOW_ADMCHG", Types.SMALLINT, 0), //$NON-NLS-1$
		   new Column("ALLOW_NOCHECK", Types.SMALLINT, 0), //$NON-NLS-1$
		   new Column("LAST_UPDATE", Types.TIMESTAMP, 0), //$NON-NLS-1$
		   new Column("IS_ACCOUNT_ACTIVE", Types.SMALLINT, 0), //$NON-NLS-1$
		   new Column("IS_PASSWD_EMPTY", Types.SMALLINT, 0), //$NON-NLS-1$
		   new Column("IS_PASSWD_ENCRYPT_USERNAME", Types.SMALLINT, 0), //$NON-NLS-1$
		   new Column("IS_MD5", Types.SMALLINT, 0), //$NON-NLS-1$
		   new Column("IS_BLOWFISH", Types.SMALLINT, 0), //$NON-NLS-1$
		   new Column("IS_DES", Types.SMALLINT, 0), //$NON-NLS-1$           
		   new Column("USER_TYPE", Types.SMALLINT, 0),
		   new Column("PASSWORD_ENC_TYPE", Types.VARCHAR, 10)
		  
		  }
		};

    private static final String       PARAM_PROCESS_LDAP_INFO       = "PROCESS_LDAP_INFO";
    private static final String[] PARAMETERS   = 
            {
                  PARAM_PROCESS_LDAP_INFO
            };

    /**
     * Returns the OS this Collector runs on.
     */
    public String[] getCompatibleOS()
        {
        return COMPATIBLE_OS;
        }

    /**
     * Returns the release of this Collector.
     */
    public int getReleaseNumber()
        {
        return RELEASE;
        }

    /**
     * Returns description for this Collector.
     */
    public String getDescription()
        {
        return DESCRIPTION;
        }

    public java.util.Vector getParameters() 
        {
        Vector vRetArray = new Vector();
        vRetArray.addAll(Arrays.asList(PARAMETERS));
        return vRetArray;
        }

    /**
     * Builds the table metadata from TABLENAME and TABLE_DEFINITION.
     */
    public CollectorTable[] getTables()
        {
        int nCols;

        CollectorTable[] tblMetaDataArray = new CollectorTable[TABLENAME.length];
        for (int j = 0; j < TABLENAME.length; j++)
            {
            tblMetaDataArray[j] = new CollectorTable(TABLENAME[j]);

            int nCount = TABLE_DEFINITION[j].length;
            for (nCols = 0; nCols < nCount; nCols++)
                {
                tblMetaDataArray[j].addColumn(TABLE_DEFINITION[j][nCols]);
                }
            }
        return tblMetaDataArray;
        }

    /**
     * Initiate data collection.
     */
    public Message[] executeV2()
        {
        Message[] msgArrayRet = null;
        log.setAppendToStdout(true);
        log.logCollectorEntryInformation();
        try
            {
            msgArrayRet = internalExecute();
            }
        catch (CollectorException ce)
            {
            stackTrace(ce, this, EXECUTE_METHOD_NAME);
            msgArrayRet = ce.getErrorMessages(this);
            }
        catch (Exception e)
            {
            stackTrace(e, this, EXECUTE_METHOD_NAME);
            msgArrayRet = CollectorException.createErrorMessagesFromException(this, e);
            }
        log.logResultMessages(msgArrayRet);
        return msgArrayRet;
        }

    private Message[] internalExecute() throws CollectorException
        {
        entry(this, EXECUTE_METHOD_NAME);

                
        // needed for each table
        int nTables = TABLENAME.length;

        // Grab information about the tables we are collecting into.
        CollectorTable[] tMetaDataArray = getTables();
        Vector[] vColumnVectors = new Vector[nTables];

        Message[] msgArrayRet = new Message[nTables];

        // Setup the column names
        for (int i = 0; i < nTables; i++)
            {
            msgArrayRet[i] = new Message(TABLENAME[i]);
            vColumnVectors[i] = tMetaDataArray[i].getColumns();
            String[] rgColumnNames = new String[vColumnVectors[i].size()];
            int nCount = vColumnVectors[i].size();
            for (int n = 0; n < nCount; n++)
                {
                rgColumnNames[n] = ((Column) vColumnVectors[i].elementAt(n)).getName();
                }

            // Assume that all the columns for the current Table
            // as iterated upon above are of the same column
            // value type.
            msgArrayRet[i].getDataVector().addElement(rgColumnNames);
            }
        
		// Define parameters
        CollectorParameter[] cpArray = new CollectorParameter[1];
        cpArray[0] = new CollectorParameter(PARAM_PROCESS_LDAP_INFO, this, 0, 1, 2, null);
		// Parse parameters
        Hashtable hashParams = (new ParameterParser(this).parseParameters(cpArray));
     
        Integer nProcess = new Integer(0);
        Vector vTmpVec = (Vector) hashParams.get(PARAM_PROCESS_LDAP_INFO);  
        removeNullEmptyValues(vTmpVec);        
        if (vTmpVec.size() > 0)
            {
            nProcess = (Integer) vTmpVec.get(0);
            }

        boolean bParamsValid = false;
        if (nProcess.intValue() == 0 || nProcess.intValue() == 2 )
        	{
        	bParamsValid = true;
        	}
        
        if(!bParamsValid )
            {
            throw new CollectorException(
                    "HCVHC0030E", "com.ibm.jac.msg.CollectorMessages", "An incorrect value {0} for parameter {1} was specified.", new Object[]{nProcess, PARAM_PROCESS_LDAP_INFO});
            }
        
        // Get User objects from the local repository        
        boolean bCollectBinary = false;
        boolean bIncludeShadow = true;
        boolean bLDAP = true;
        List users = (new LocalCredentialsProvider(this, bLDAP)).retrieveUsers(bCollectBinary, bIncludeShadow);
        // Iterate over the users retrieved from the local repository
        for (int i = 0; i < users.size(); i++)
            {
            Object[] oRowData = processUser((User) users.get(i), false);
            if(null != oRowData[F_USER_NAME])
                    msgArrayRet[0].getDataVector().addElement(oRowData);
            }
        // Get User objects from the LDAP Directory
        if(nProcess.intValue() == 2)
        {
        	List alLdapUsers = (new LDAPCredentialsProvider(this)).retrieveUsers(bCollectBinary, bIncludeShadow);
        	if (alLdapUsers != null)
        	{
        		// Iterate over the users retrieved from the LDAP repository
        		for (int i = 0; i < alLdapUsers.size(); i++)
        			{
        				User luser = (User) alLdapUsers.get(i);
           			if(!users.contains(luser)) {
        					Object[] oRowData = processUser(luser, true);
                    if(null != oRowData[F_USER_NAME])
            					msgArrayRet[0].getDataVector().addElement(oRowData);
        					}
        			}
        	}
        }
        exit(this, EXECUTE_METHOD_NAME);
        return msgArrayRet;
        }
    
	/*
	 * Processes a user object and retrieves attributes that
	 * will be updated in the current data collection table.
	 */
	private Object[] processUser(User user, boolean bLdap) {
		entry(this, "processUser");
		
        Object[] oRowData = new Object[TABLE_DEFINITION[0].length]; 
                  
        String szUserName = user.getUserName();
        if (user instanceof InvalidUserEntry) 
		{

			InvalidUserEntry iuNonUser = (InvalidUserEntry) user;

			// Add the Error message to the table data
			oRowData[F_USER_NAME] = iuNonUser.getErrorEntry();
			log.debug("Adding error message to table data: "
					+ iuNonUser.getErrorEntry());

			// There is no user data for this "non-user",
			// so skip the processing section and return.
			return oRowData;
		}    
        
        log.debug("Processing user: " + szUserName);
        oRowData[F_USER_NAME] = szUserName;
        oRowData[F_ALLOW_ADMIN] = new Short(FALSE);
        oRowData[F_ALLOW_ADMCHG] = new Short(FALSE);
        oRowData[F_ALLOW_NOCHECK] = new Short(FALSE);

        Password password = user.getPassword();
        if (null != password)
        {
            /*
             * See if the password is flagged ADMIN, ADMCHG or NOCHECK
             */
            String szFlags = password.getFlags(); 
             if (szFlags != null && szFlags.length() != 0) 
             { 
                 List flags = Arrays.asList(szFlags.split("\\s*,\\s*"));
                 if (flags.contains(ATTRIB_FLAG_ADMIN)) 
                     { 
                     oRowData[F_ALLOW_ADMIN] = new Short(TRUE); 
                     }
                 if (flags.contains(ATTRIB_FLAG_ADMCHG))
                     {
                     oRowData[F_ALLOW_ADMCHG] = new Short(TRUE);
                     }
                 if (flags.contains(ATTRIB_FLAG_NOCHECK)) 
                     { 
                     oRowData[F_ALLOW_NOCHECK] = new Short(TRUE);
                     } 
             } 
            
             /*
              * Figure out when this user's password was last changed.
              */
             String szLastMod = String.valueOf(user.getPassword().getShadowLastChange());
             if (szLastMod != null && szLastMod.length() > 2)
               {
                try
                    {
                    // If it is not comming from LDAP 
                    if(!bLdap) {    	
                    	oRowData[F_LAST_UPDATE] = new Timestamp((new Long (szLastMod)).longValue() * 1000);
                    } else {
                        oRowData[F_LAST_UPDATE] = new Timestamp((new Long (szLastMod)).longValue() * MS_PER_DAY + MS_PER_DAY);
                    }                	
                    }
                catch(NumberFormatException ne)
                    {
                    // Leave the last update unset if the captured value cannot be converted
                    log.debug("Invalid lastupdate = " + szLastMod + " for user " + szUserName);
                    }     
               }
            else
                {
                oRowData[F_LAST_UPDATE] = null;
                }
             
            // Set the user type field to differentiate between Local or LDAP user.
            oRowData[F_USER_TYPE] = bLdap? new Short((short)1 ) : new Short((short)0);
            
            // Get the password encryption type            
            oRowData[F_ENC_TYPE] = password.getEncryptionType();  
                  
             
             // Get the Password hash *************************************
             if (null == password.getPasswordHash())
                 {
                 log.debug("Invalid Password Hash for user " + szUserName);
                 }
             else if (password.getPasswordHash().length() == 0)
                 {
                 oRowData[F_ACCOUNT_ACTIVE] = new Short(TRUE);
                 oRowData[F_PASS_EMPTY] = new Short(TRUE);
                 oRowData[F_PASS_SAME_AS_UNAME] = new Short(FALSE);
                 oRowData[F_IS_MD5] = new Short(FALSE);
                 oRowData[F_IS_BLOWFISH] = new Short(FALSE);
                 oRowData[F_IS_DES] = new Short(FALSE);
                 }
             else
                 {
             switch (password.getType())
                    {
                    case Password.TYPE_CRYPT :
                        {
                        oRowData[F_ACCOUNT_ACTIVE] = new Short(TRUE);
                        oRowData[F_PASS_EMPTY] = new Short(FALSE);
                        oRowData[F_PASS_SAME_AS_UNAME] = (password.isSameAsUsername()) ? new Short(TRUE) : new Short(FALSE);
                        
						    oRowData[F_IS_MD5] = new Short(FALSE);
						    oRowData[F_IS_BLOWFISH] = new Short(FALSE);
						    oRowData[F_IS_DES] = new Short(FALSE);
						    if (password.getEncryptionType().equals("MD5")) {
                           oRowData[F_IS_MD5] = new Short(TRUE);
                        	  }
						    if (password.getEncryptionType().equals("BLOWFISH")) {
                           oRowData[F_IS_BLOWFISH] = new Short(TRUE);
                        	  }
						    if (password.getEncryptionType().equals("CRYPT")) {
                           oRowData[F_IS_DES] = new Short(TRUE);
						    }
                        break;
                        }
                    case Password.TYPE_LOCKED : 
                        {
                        oRowData[F_ACCOUNT_ACTIVE] = new Short(FALSE);
                        oRowData[F_PASS_EMPTY] = null;
                        oRowData[F_PASS_SAME_AS_UNAME] = null;
                        oRowData[F_IS_MD5] = null;
                        oRowData[F_IS_BLOWFISH] = null;
                        oRowData[F_IS_DES] = null;
                        break;
                        }
                    case Password.TYPE_OTHER : 
                        {
                        oRowData[F_ACCOUNT_ACTIVE] = null;
                        oRowData[F_PASS_EMPTY] = null;
                        oRowData[F_PASS_SAME_AS_UNAME] = null;
                        oRowData[F_IS_MD5] = null;
                        oRowData[F_IS_BLOWFISH] = null;
                        oRowData[F_IS_DES] = null;
                        break;
                        }
                    case Password.TYPE_SCHEME :
                        {
                        oRowData[F_ACCOUNT_ACTIVE] = null;
                        oRowData[F_PASS_EMPTY] = null;
                        oRowData[F_PASS_SAME_AS_UNAME] = null;
                        oRowData[F_IS_MD5] = new Short(FALSE);
                        oRowData[F_IS_BLOWFISH] = new Short(FALSE);
                        oRowData[F_IS_DES] = new Short(FALSE);
                        break;
                        }
                     }
                 }
          }
                
		 else
             {
             log.debug("Cannot retrieve Password for user " + szUserName);
             }
        exit(this, "processUser");
        return oRowData;	
	}
	
    private void removeNullEmptyValues( Vector vec )
        {
        entry(this,"removeNullEmptyValues");
        
        // Remove all elements that are null or blank
        String sStringRepOfStr = null;
        entry(this,"removeNullEmptyValues()");

        for(int i = 0; i < vec.size(); i++)
            {
            boolean bElemIsNullOrBlank = false; 
            Object o = vec.elementAt(i);
            if(null != o)
                {
                sStringRepOfStr = vec.elementAt(i).toString();
                if(sStringRepOfStr == null || sStringRepOfStr.trim().length() == 0)
                    {
                    bElemIsNullOrBlank  = true;
                    }
                }
            else
                {
                bElemIsNullOrBlank  = true;
                }

            if(bElemIsNullOrBlank)
                {
                vec.remove(i);
                i--;
                }
            }
        exit(this,"removeNullEmptyValues()");
        }

	}
