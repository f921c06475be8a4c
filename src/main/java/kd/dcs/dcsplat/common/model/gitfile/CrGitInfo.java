package kd.dcs.dcsplat.common.model.gitfile;

/**
 * 仓库中的转换规则文件
 */
public class CrGitInfo extends MetaDataGitInfo {
}
