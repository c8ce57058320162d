package com.adobe.argv;

/**
 * A cursor over the command line's arguments, read from first to last.
 */
public class Arguments {
  private final String[] m_args;
  private int m_next = 0;

  public Arguments(String[] args) {
    m_args = args;
  }

  /** True when some argument remains. */
  public boolean hasNext() {
    return m_next < m_args.length;
  }

  /** The next argument, not consumed; null when none remains. */
  public String peek() {
    return hasNext() ? m_args[m_next] : null;
  }

  /** True when the next argument is the given one. */
  public boolean peek(String arg) {
    return arg.equals(peek());
  }

  /** Consumes the given argument, which must come next. */
  public void accept(String arg) throws UsageError {
    if (!peek(arg)) {
      throw new UsageError("expected " + arg);
    }
    m_next++;
  }

  /** Consumes and returns the next argument, whatever it is. */
  public String accept() throws UsageError {
    if (!hasNext()) {
      throw new UsageError(m_next == 0 ? "expected an argument" : "expected an argument after " + m_args[m_next - 1]);
    }
    return m_args[m_next++];
  }
}
