package kd.dcs.dcsplat.common.model.gitfile;

/**
 * 仓库中的业务规则文件
 */
public class BurGitInfo extends MetaDataGitInfo {
}
