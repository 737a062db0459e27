# Stand-in for conda's shell hook (etc/profile.d/conda.sh); conda is not on these machines.
# `conda` does the little that the environment scripts ask of it. Tests only.
conda() {
  case "$1" in
    # conda list --name ROOT --quiet: the root environment must exist.
    list) [ -d "$3" ] ;;
    # conda create --prefix DIR --clone ROOT -y: the new environment is a copy of the root one.
    create) mkdir -p "$3" && cp -a "$5/." "$3/" ;;
    activate) [ -d "$2" ] ;;
    *) echo "conda stand-in: unsupported command $1" >&2; return 1 ;;
  esac
}
