package app.login.settings;

/**
 * One rule of a login rule set (LoginRuleSets.ruleSets). Nothing reads a rule yet,
 * so it declares no members.
 */
public interface LoginRule {
}
