/*
 * Holds the single table from command name to command, filled once from the basic and scm maps.
 * Lookups never return null, because an unknown name gets a fresh not-found command. A duplicate
 * name throws IllegalArgumentException, so a clash between the two maps stops construction.
 */
package com.jalvaro.transact.cli.cmd;

import com.jalvaro.transact.cli.cmd.scm.ScmCmds;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class CmdMapper {
  /**
   * Built during class initialization, so a name clash surfaces as an initialization error on
   * first use.
   */
  private static final CmdMapper INSTANCE = new CmdMapper();
  private final Map<String, ICmd> commands = new HashMap<String, ICmd>() {
    private static final long serialVersionUID = 1L;

    @Override
    public ICmd get(final Object key) {
      ICmd cmd = super.get(key);
      if (cmd == null) {
        cmd = new BasicCmds.NotFoundCmd();
      }
      return cmd;
    }
    
    @Override
    public ICmd put(final String key, final ICmd value) {
      if (super.containsKey(key)) {
        throw new IllegalArgumentException("Command with name already registered: " + key);
      }
      return super.put(key, value);
    }
  };

  private CmdMapper() {
    BasicCmds.COMMANDS.forEach((k,v) -> {
      commands.put(k, v); // Let it throw if already registered
    });
    
    ScmCmds.COMMANDS.forEach((k,v) -> {
      commands.put(k, v);  // Let it throw if already registered
    });
  }
  
  /**
   * @return An initialized cmd mapper
   */
  static CmdMapper getInstance() {
    return INSTANCE;
  }
  
  ICmd map(final String cmdName) {
    return commands.get(cmdName);
  }
  
  Set<String> getCmdNames() {
    // Live key view of the table; the not-found fallback is not among the keys.
    return commands.keySet();
  }
}
